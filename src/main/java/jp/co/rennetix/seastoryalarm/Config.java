/*
 * A preference screen for editing one alarm. onCreate reads the list position, the pending-intent
 * id and the new-alarm flag from the launching intent, loads the preference XML and fills each
 * entry's summary from stored values. Click and change handling goes to separate listener objects
 * that call back into this activity. Repeat days are kept in the default shared preferences as a
 * seven-character 0/1 string, Monday first; saveRepeat writes it, and readRepeatFlags and
 * describeRepeat read it. The back key, the cancel button and the OK button each set a RESULT_OK
 * reply, and only the OK path stores the alarm file and reschedules.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import jp.co.rennetix.log.DebugLog;

public class Config extends PreferenceActivity {
  /**
   * These three fields are static, so every instance shares them and they keep their values after
   * the activity ends; onCreate overwrites them from each new launching intent.
   */
  private static int viewPosition = 0;
  private static int pendingIntentId;
  private static boolean newFlg = false;
  AlarmFileStore prefsHelper;
  /**
   * Assigned only in onCreate, so the static getAlarmListValue and saveCharList throw
   * NullPointerException if called before any Config has been created.
   */
  static SharedPreferences preferences;
  Preference charPreference;






  /**
   * The list value is stored as a string. The default "0" yields 0, and a non-numeric stored value
   * makes parseInt throw NumberFormatException.
   */
  public static int getAlarmListValue(){
    return Integer.parseInt(preferences.getString("pre_key_alarm_list", "0"));
  }


  /**
   * Stores the character id as a string under pre_key_char_list; commit writes synchronously
   * before returning.
   */
  public static void saveCharList(int value){
    String str = value + "";
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("pre_key_char_list", str);
    editor.commit();
  }

  /**
   * For example, flags true for Monday and Friday only produce "1000100".
   */
  void saveRepeat(boolean[] flags){
    String tempStr = "";
    SharedPreferences.Editor editor = preferences.edit();
    // Writes the same seven-character 0/1 format that readRepeatFlags and describeRepeat parse;
    // flags must hold at least seven entries.
    for (int i = 0; i < 7; i++){
      if (!flags[i]){
        tempStr = tempStr + "0";
      }else{
        tempStr = tempStr + "1";
      }
    }
    DebugLog.debug("str = " + tempStr);
    editor.putString("pre_key_repeat", tempStr);
    editor.commit();

  }




 /**
  * Starts the character picker with the current selection, and the reply arrives in
  * onActivityResult under request code 1. Returning true marks the click as handled.
  */
 boolean openCharSelect(Preference preference) {
  DebugLog.debug("screenPref3_onPreferenceClick");
  Intent intent = new Intent(Config.this, ChareSelect.class);
  DebugLog.debug("screenPref3_onPreferenceClick");
  intent.putExtra("char", prefsHelper.getCharList());
  DebugLog.debug("screenPref3_onPreferenceClick");
  startActivityForResult(intent, 1);
  DebugLog.debug("screenPref3_onPreferenceClick");
  return true;
}




private boolean isAlarmOn() {
    SharedPreferences prefs = PreferenceManager
    .getDefaultSharedPreferences(Config.this);
    // A missing key counts as off.
    return prefs.getBoolean(getString(R.string.pre_key_on_off), false);
  }

/**
  * 設定のリピートをboolean[7]に変換して返す
  *
  * @return boolean型の７フラッグ
  */
  final boolean[] readRepeatFlags() {
    int i = 0;
    boolean[] retFlags = new boolean[7];
    SharedPreferences prefs = PreferenceManager
    .getDefaultSharedPreferences(Config.this);
    // The default "1111111" means every day when nothing has been saved. A stored string shorter
    // than seven characters makes substring throw, and any non-digit makes parseInt throw.
    String data = prefs.getString(getString(R.string.pre_key_repeat),
      "1111111");
    int digits[] = new int[7];
    for (i = 0; i < 7; i++) {
      digits[i] = Integer.parseInt(data.substring(i, i + 1));
      // Only 0 maps to false, so any other digit counts as a set day.
      if (digits[i] == 0) {
        retFlags[i] = false;
      } else {
        retFlags[i] = true;
      }
      DebugLog.debug("digits[ " + i + " ] = " + digits[i]);
      DebugLog.debug("retflags[" + i + " ] = " + retFlags[i]);
    }
    DebugLog.debug("data = " + data);
    return retFlags;
  }
  /**
   * Builds the day-letter summary in Monday-to-Sunday order, so "1010000" gives 月水. Here only the
   * digit 1 adds a letter, unlike readRepeatFlags, where any nonzero digit counts.
   */
  final String describeRepeat() {
    int i = 0;
    String retString = "";
    SharedPreferences prefs = PreferenceManager
    .getDefaultSharedPreferences(Config.this);
    String data = prefs.getString(getString(R.string.pre_key_repeat),
    "1111111");
    int digits[] = new int[7];
    for (i = 0; i < 7; i++) {
      digits[i] = Integer.parseInt(data.substring(i, i + 1));
      if (digits[i] == 1){
        if (i == 0) {
          retString = retString + "月";
        }
        if (i == 1) {
          retString = retString + "火";
        }
        if (i == 2) {
          retString = retString + "水";
        }
        if (i == 3) {
          retString = retString + "木";
        }
        if (i == 4) {
          retString = retString + "金";
        }
        if (i == 5) {
          retString = retString + "土";
        }
        if (i == 6) {
          retString = retString + "日";
        }
      }
    }
    // These whole-string checks run after the loop and replace its result: all zeros becomes the
    // no-repeat label and all ones the every-day label, instead of seven letters.
    if (data.equals("0000000")){
      retString = "繰り返しなし";
    }
    if (data.equals("1111111")){
      retString = "毎日";
    }
    DebugLog.debug("retString = " + retString);
    return retString;
  }

  /**
   * Maps character ids 0 to 4 to display names, and any other id gives an empty string. A
   * non-numeric stored value throws NumberFormatException.
   */
  private String getCharName(){
    String charName = "";
    int charId = Integer.parseInt(prefsHelper.getCharList());
    if (charId == 4){
        charName = "ウリン②";
      
    }else if (charId == 3){
        charName = "マリン②";
      
    }else if (charId == 2){
        charName = "ワリン";
      
    }else if (charId == 1){
        charName = "ウリン①";
      
    }else if (charId == 0){
        charName = "マリン①";     
    }
    return charName;
  }

    private AlarmScheduler alarmScheduler;

  /**
    * 　設定をファイルに保存し、アラームを再設定して結果を返す
    * 
    */
  private void saveConfig() {
    // The switch is read first, because the alarm is set again below only when it is on.
    boolean alarmon = isAlarmOn();
    alarmScheduler.setAlarmId(pendingIntentId);
    // The alarm for this id is cancelled before the file is saved. With the switch off, nothing
    // sets it again afterwards.
    alarmScheduler.cancelAlarm();
    prefsHelper.saveAlarmFile(viewPosition, pendingIntentId);
    if (alarmon) {
      alarmScheduler.setAlarm(prefsHelper.getFileNameAt(viewPosition), true,
        true);
    }
    // okCancel is true only on this path, while the cancel button and the back key send false.
    // newFlg and viewPosition are sent back unchanged.
    Intent intentConfig = new Intent();
    intentConfig.putExtra("newFlgConfig", newFlg);
    intentConfig.putExtra("okCancel", true);
    intentConfig.putExtra("filePosConfig", viewPosition);
    setResult(RESULT_OK, intentConfig);

  }


  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only a back-key press is intercepted, to set the not-saved reply. The event still goes to
    // super, so normal back handling runs.
    switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
          switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
              Intent intentConfig = new Intent();
              intentConfig
              .putExtra("newFlgConfig", newFlg);
              intentConfig.putExtra("okCancel", false);
              intentConfig.putExtra("filePosConfig", viewPosition);
              setResult(RESULT_OK, intentConfig);

              break;
            }
          }
          break;
      }
      return super.dispatchKeyEvent(event);

    }



  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    DebugLog.debug("onActivityResult");
    // Runs for any request and result code, including when the picker returns without a choice, so
    // the toast names whatever character is stored now.
    Toast.makeText(this, getCharName() + "を選択しました", Toast.LENGTH_SHORT).show();
    super.onActivityResult(requestCode, resultCode, data);
    charPreference.setSummary(getCharName());
    // Redraws the list so the new summary shows at once.
    getListView().invalidateViews();

  }






  /**
   * Sends okCancel false without saving anything, then closes.
   */
  public void onClickConfigCancelButton(View view) {
    Intent intentConfig = new Intent();
    intentConfig.putExtra("newFlgConfig", newFlg);
    intentConfig.putExtra("okCancel", false);
    intentConfig.putExtra("filePosConfig", viewPosition);
    setResult(RESULT_OK, intentConfig);
    finish();

  }


  public void onClickConfigOkButton(View view) {
    // saveConfig sets the result before finish, so the caller receives okCancel true.
    saveConfig();
    finish();
  }




  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assigned before everything else, so the static helpers and the text summary below can read
    // it.
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    Intent intent = getIntent();
    setContentView(R.layout.config_button);
    addPreferencesFromResource(R.xml.pref);

    // When an extra is missing, the defaults are position 0, id 0 and not new.
    viewPosition = intent.getIntExtra("listViewId", 0);
    pendingIntentId = intent.getIntExtra("alarmSetId", 0);
    newFlg = intent.getBooleanExtra("newFlg", false);
    DebugLog.debug("newFlg = " + newFlg);
    

    prefsHelper = new AlarmFileStore(Config.this);
    // The scheduler is built with the id from the intent, and saveConfig sets the same id again
    // before cancelling.
    alarmScheduler = new AlarmScheduler(Config.this, pendingIntentId);
    DebugLog.debug("viewPosition = " + viewPosition);
    DebugLog.debug("pendingIntentId = " + pendingIntentId);
    
    


    findPreference(getText(R.string.pre_key_time)).setOnPreferenceClickListener(new ConfigTimeClickListener(this));
    DebugLog.debugWithTag("config", "ClickListener設定終了");

    Preference timePref = findPreference(getString(R.string.pre_key_time));
    // The summary comes from the time AlarmScheduler saved, not from a value held by this screen.
    timePref.setSummary(TimePickerPreference.formatTime(AlarmScheduler.getSavedTime()));
    timePref.setOnPreferenceChangeListener(new ConfigTimeChangeListener(this, timePref));

    Preference alarmListPref = findPreference(getString(R.string.pre_key_alarm_list));
    ListPreference alarmListPreference = (ListPreference)alarmListPref;
    int alarmListEntryId = prefsHelper.getStringPrefAsInt("pre_key_alarm_list");
    // The stored value is used directly as an index into the entries, so it must lie between 0 and
    // the entry count minus one, or this line throws.
    alarmListPref.setSummary(alarmListPreference.getEntries()[alarmListEntryId]);
    alarmListPref.setOnPreferenceChangeListener(new ConfigAlarmListChangeListener(this, alarmListPref));

    charPreference = findPreference(getText(R.string.pre_key_char_list));
    charPreference.setSummary(getCharName());
    charPreference.setOnPreferenceClickListener(new ConfigDelegateClickListener(this));

    Preference repeat = findPreference(getText(R.string.pre_key_repeat));
    repeat.setSummary(describeRepeat());
    repeat.setOnPreferenceClickListener(new ConfigRepeatClickListener(this, repeat));

    // While this screen is shown, the volume keys adjust the alarm stream.
    setVolumeControlStream(AudioManager.STREAM_ALARM);
    DebugLog.debugWithTag("config", "ChangeListener設定終了");
    

    Preference snoozePref = findPreference(getString(R.string.pre_key_snooze));
    ListPreference snoozeListPreference = (ListPreference) snoozePref;
    int snoozeEntryId = prefsHelper.getStringPrefAsInt("pre_key_snooze");
    // The same index rule as the alarm list applies to the snooze entries and, below, to the auto
    // entries.
    snoozePref.setSummary(snoozeListPreference.getEntries()[snoozeEntryId]);
    snoozePref.setOnPreferenceChangeListener(new SnoozeListSummaryListener(
      Config.this, snoozeListPreference));

    Preference autoPref = findPreference(getString(R.string.pre_key_auto));
    ListPreference autoListPreference = (ListPreference) autoPref;
    int autoEntryId = prefsHelper.getStringPrefAsInt("pre_key_auto");
    autoPref.setSummary(autoListPreference.getEntries()[autoEntryId]);
    autoPref.setOnPreferenceChangeListener(new ListPreferenceSummaryListener(
      Config.this, autoListPreference));

    Preference textPref = findPreference(getText(R.string.pre_key_text));
    // The summary is read by the literal key "pre_key_text" while the preference is found by
    // resource string, so both must name the same key for the summary to match.
    textPref.setSummary(preferences.getString("pre_key_text", ""));
    textPref.setOnPreferenceChangeListener(new SummaryUpdateListener(this, textPref));



  }
  @Override
  public void onPause() {
    DebugLog.debug("onPause()");
    super.onPause();
    
  }
  @Override
  public void onDestroy(){
    // Only logs. The static fields keep their values after the activity is destroyed.
    DebugLog.debug("onDestroy()");
    super.onDestroy();
    
  }

}
