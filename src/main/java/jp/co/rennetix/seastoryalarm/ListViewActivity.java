/*
 * Shows the saved alarms in a list and keeps three stores in step: one private file per alarm, the
 * default SharedPreferences, and the in-memory alarms list behind the adapter. On start it reads
 * the alarm count, writes a default file if none has been saved, and builds one row per file.
 * Throughout, list position i is treated as index i of store.listFiles(). Adding or editing an
 * alarm copies a file's lines into preference keys with loadAlarmPrefs and opens Config for a
 * result; onActivityResult then re-reads the file to add, drop or replace the row. The context
 * menu toggles, edits or deletes an alarm, and finishOnLeave decides whether leaving the screen
 * finishes the activity.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.rennetix.log.DebugLog;

/** リスト表示Activityクラス 
 * 
 */
public class ListViewActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    AlarmFileStore store;
    AlarmScheduler scheduler;
    ListView listView;
    
    // コンテキストメニュー用定数
    private final int MENU_TOGGLE = 0;
    private final int MENU_EDIT = 1;
    private final int MENU_DELETE = 2;
    
    private final int REQUEST_CONFIG = 1001;

    /**
     * Next ID handed to a new alarm file. It is loaded from pre_key_alarm_id (default 1) and
     * incremented and saved after every add so that IDs differ.
     */
    private int nextAlarmId;

    ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
    /**
     * Number of alarm files in use, mirrored in pre_key_alarm_num. It bounds the loop over
     * store.listFiles() in onCreate, and onListAddButton refuses to add once it reaches 10.
     */
    int alarmCount = 0;

    SharedPreferences prefs;
    /**
     * When true, onUserLeaveHint finishes the activity. openAlarmConfig clears it and
     * onActivityResult sets it again.
     */
    private boolean finishOnLeave;

    /*
     * アラームの保存先IDからアラーム情報のリロードを行う。 
     */
    int loadAlarmPrefs(final int fileid) {
        DebugLog.debug("fileid = " + fileid);

        int alarmid;
        String[] fileNames = store.listFiles();
        DebugLog.debug("setAlarmPrefarence filename " + fileNames[fileid]);
        String[] values = store.readFileLines(fileNames[fileid]);
        // Flag lines hold 0 or 1, and any nonzero value maps to true.
        if (Integer.parseInt(values[0]) == 0)
            prefs.edit().putBoolean("pre_key_on_off",false).commit();
        else
            prefs.edit().putBoolean("pre_key_on_off",true).commit();

        prefs.edit().putInt("pre_key_time", Integer.parseInt(values[1])).commit();
        prefs.edit().putString("pre_key_repeat", values[2]).commit();
        prefs.edit().putString("pre_key_char_list", values[3]).commit();
        prefs.edit().putInt("pre_key_volume", Integer.parseInt(values[4])).commit();
        prefs.edit().putString("pre_key_snooze", values[5]).commit();
        if (Integer.parseInt(values[6]) == 0)
            prefs.edit().putBoolean("pre_key_vib", false).commit();
        else
            prefs.edit().putBoolean("pre_key_vib", true).commit();
        if (Integer.parseInt(values[7]) == 0)
            prefs.edit().putBoolean("pre_key_manner", false).commit();
        else
            prefs.edit().putBoolean("pre_key_manner", true).commit();
        prefs.edit().putString("pre_key_auto", values[8]).commit();
        
        alarmid = Integer.parseInt(values[10]);
        prefs.edit().putString("pre_key_alarm_list", values[11]).commit();
        prefs.edit().putString("pre_key_text", values[12]).commit();

        DebugLog.debug("setAlarmPrefarence Complete!");
        return alarmid;
    }

    /*
     * 繰り返し日パターンを文字列に変更する。
     * 
     * @param repeatDay 繰り返しパターン
     * @return 繰り返しパターンの文字列（月火水…、繰り返しなし、毎日）
     */
    private String formatRepeat(String repeatDay) {
        // repeatDay needs at least seven digits, one per weekday position. A 1 at index i appends
        // the label for position i, so 1010000 yields the labels for positions 0 and 2; a
        // non-digit makes parseInt throw.
        String retString = "";
        int[] weekDay = new int[7];

        for (int i = 0; i < 7; i++) {
            weekDay[i] = Integer.parseInt(repeatDay.substring(i, i + 1));
            if (weekDay[i] == 1) {
                if (i == 0) retString += "\u6708";
                if (i == 1) retString += "\u706B";
                if (i == 2) retString += "\u6C34";
                if (i == 3) retString += "\u6728";
                if (i == 4) retString += "\u91D1";
                if (i == 5) retString += "\u571F";
                if (i == 6) retString += "\u65E5";
            }
        }
        if (repeatDay.equals("0000000")) retString = "繰り返しなし";
        if (repeatDay.equals("1111111")) retString = "毎日";
        DebugLog.debug("retString = " + retString);
        return retString;
    }

    /**
     * 新規アラーム作成処理
     * 初回起動のときのみ、デフォルトのアラームを一つ生成する。
     * 
     * @param alarmNum　アラームの数
     * @return すでに設定済みのアラームの数
     */
    public int createFirstAlarm(int alarmNum) {
        DebugLog.debug("alarmnum = " + alarmNum);
        // A zero count means no alarm has been saved yet. One file is written with the launch
        // defaults (off, time 0, alarm ID 0), named after the current time in milliseconds plus
        // .txt, and the stored count becomes 1.
        if (alarmNum == 0) {
            // 初回起動の場合のみ初期値ファイルを生成する
            long timeMillis = System.currentTimeMillis();
            String outputFileName;
            
            outputFileName = timeMillis + ".txt";
            writeAlarmFile(outputFileName, true, 0);
            prefs.edit().putInt("pre_key_alarm_num", 1).commit();
            alarmNum = 1;
        }
        else {
            // 初回起動以外
            DebugLog.debug("初回起動ではない");
        }
        return alarmNum;
    }

    /*
     * アラーム詳細編集のActivity呼び出し処理 
     */
    public void openAlarmConfig(int inFileId, int alarmId, final boolean newFlg) {
        // Cleared so that leaving for Config does not finish this activity through
        // onUserLeaveHint.
        finishOnLeave = false;
        final Intent configIntent = new Intent(getApplicationContext(), Config.class);
        // Config gets the file position, the alarm ID and whether the alarm is new. Its reply is
        // read in onActivityResult under newFlgConfig, okCancel and filePosConfig.
        configIntent.putExtra("listViewId", inFileId);
        configIntent.putExtra("alarmSetId", alarmId);
        configIntent.putExtra("newFlg", newFlg);
        startActivityForResult(configIntent, REQUEST_CONFIG);
    }

    /*
     * アラームファイルの新規作成処理
     * 
     * @param fileName アラームのファイル名
     * @param isLaunching 初回起動時の初期データかどうか
     * @param alarmId 割り当てるアラームID
     */
    public void writeAlarmFile(final String fileName, final boolean isLaunching, long alarmId) {
        // Writes the thirteen-line layout that loadAlarmPrefs reads, in private storage under
        // fileName. An IOException is only printed.
        try {
            final AudioManager audioManager = (AudioManager)
                    getSystemService(Context.AUDIO_SERVICE);
            final FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
            final BufferedWriter filewriter = new BufferedWriter(
                    new OutputStreamWriter(fos));

            // The launch default starts off, while an alarm added by the user starts on.
            if (isLaunching)
                filewriter.write("0" + "\n");
            else
                filewriter.write("1" + "\n");

            if (isLaunching) {
                filewriter.write("0" + "\n");
            } else {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // Time is stored as minutes since midnight; for example, 14:05 gives 14*60+5 =
                // 845.
                int currentTime = hour * 60 + minute;
                filewriter.write(currentTime + "\n");
            }

            // The remaining defaults are: repeat every day, char list 0, the alarm stream's
            // maximum volume, snooze 0, vibration and manner on, auto 0, the file's own name, the
            // given alarm ID, alarm list 0 and empty text.
            filewriter.write("1111111" + "\n");
            filewriter.write("0" + "\n");
            filewriter.write(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) + "\n");
            filewriter.write("0" + "\n");
            filewriter.write("1" + "\n");
            filewriter.write("1" + "\n");            
            filewriter.write("0" + "\n");            
            filewriter.write(fileName + "\n");
            filewriter.write(alarmId + "\n");            
            filewriter.write("0" + "\n");
            filewriter.write("" + "\n");            
            filewriter.flush();
            filewriter.close();
            DebugLog.debug("アラームデータ作成 " + fileName);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * アラームファイルがONかOFFかの判定を行う。
     * 
     * @param inFileName アラームのファイル名
     * @return ONの場合はtrue、OFFの場合はfalse
     */
    public boolean isAlarmOn(final String inFileName) {
        // Defaults to 0 so that a file which cannot be opened or read reports the alarm as off.
        // Only the first line is read.
        String firstLine = "0";
        try {
            final InputStream is = openFileInput(inFileName);
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            firstLine = reader.readLine();
            is.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (Integer.parseInt(firstLine) == 0)
            return false;
        else
            return true;
    }  

    /*
     * アラームファイルから時刻と繰り返し日パターンを読み出す。
     * 
     * @param inFileName アラームのファイル名
     * @return 時刻と繰り返し日パターンのString配列
     */
    public String[] readAlarmTimeAndRepeat(String inFileName) {
        String[] retString = new String[2];
        String[] temp;
        temp = store.readFileLines(inFileName);
        retString[0] = temp[1];
        retString[1] = temp[2];
        DebugLog.debug("時間 = " + retString[0]);
        DebugLog.debug("繰り返し = " + retString[1]);
        return retString;
    }

    /*
     * アラーム詳細編集画面（Config）から戻ってきた際に呼び出される処理
     * 変更があった情報を更新する。
     * アラームの新規作成でキャンセルが選択された場合、アラームを削除してリスト表示に戻る。
     * 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.debug("requestCode = " + requestCode);
        DebugLog.debug("resultCode = " + resultCode);
        boolean newFlgConfig = false;
        boolean okCancelFlg = false;
        int inFilePos = 0;
        // The listing is taken after Config has saved, so inFilePos is looked up in the current
        // set of files.
        String[] fileNames = store.listFiles();

        // Only an OK result for the Config request fills the flags. Otherwise they stay false with
        // position 0, so file 0 is re-read and its row refreshed through the edit branch.
        if (requestCode == REQUEST_CONFIG && resultCode == RESULT_OK) {
            newFlgConfig = intent.getBooleanExtra("newFlgConfig", false);
            okCancelFlg = intent.getBooleanExtra("okCancel", false);
            inFilePos = intent.getIntExtra("filePosConfig", 0);
            DebugLog.debug("newFlg = " + newFlgConfig);
            DebugLog.debug("okCancelFlg = " + okCancelFlg);
            DebugLog.debug("inFilePos = " + inFilePos);
        }   
        String[] temp = store.readFileLines(fileNames[inFilePos]);
        
        if (newFlgConfig) {
            // Newでアラーム設定画面を開いた場合
            if (okCancelFlg) {
                // 保存された場合
                alarms.add(new AlarmItem(
                        ListViewActivity.this,
                        TimePickerPreference.formatTime(Integer.parseInt(temp[1])),
                        formatRepeat(temp[2]), isAlarmOn(temp[9])));
            } else {
                // 保存されなかった場合
                deleteFile(store.getFileNameAt(inFilePos));
                // Undoes the increment made in onListAddButton. The new row was never added to
                // alarms, so nothing is removed from the list.
                alarmCount--;
                prefs.edit().putInt("pre_key_alarm_num", alarmCount).commit(); 
            }
        } else {
            // editでアラーム設定画面を開いた場合
            // ListViewの書き換え
            alarms.set(inFilePos, new AlarmItem(ListViewActivity.this,
                    TimePickerPreference.formatTime(Integer.parseInt(temp[1])),
                    formatRepeat(temp[2]), isAlarmOn(temp[9])));
        }
        // With Config closed, leaving the screen finishes the activity again.
        finishOnLeave = true;
        listView.invalidateViews();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        // Only logs the change; files, preferences and the scheduler are untouched here.
        DebugLog.debug("buttonView " + buttonView);
        DebugLog.debug("isChecked " + isChecked);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        // info.position is the list row, used both as the index into alarms and as the file index
        // in the store.
        AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ToggleButton onOffButton = (ToggleButton)(info.targetView.findViewById(R.id.ToggleButton01));

        String[] alarmInfo = store.readAlarmData(info.position);
    	scheduler.setAlarmId(Integer.parseInt(alarmInfo[10]));
        
        DebugLog.debug("" + info.position);
        switch (item.getItemId()){
        	// 設定ONOFF切り替え
        	case MENU_TOGGLE:
        	    boolean newAlarmState;
        	    
        		if (alarmInfo[0].equals("1")) {
        			// ON -> OFF
        		    newAlarmState = false;
        			scheduler.cancelAlarm();
        		} else {
        			// OFF -> ON
        		    newAlarmState = true;
        			scheduler.setAlarm(store.getFileNameAt(info.position), true, true);
        		}
    			// ファイルにON/OFFを書き出し
        		store.setAlarmEnabled(info.position, newAlarmState);
        		
        		// リストービューのトグルボタンのON/OFF反映
        		alarms.get(info.position).setEnabled(newAlarmState);
        		// The file, the AlarmItem and the row's toggle are all updated, so the list and
        		// the stored state agree after invalidateViews.
        		onOffButton.setChecked(newAlarmState);
    			onOffButton.setTag(info.position);
        		listView.invalidateViews();
        		
        		handled = true;
        		break;
        	// 各パラメータ編集ダイアログの開始
        	case MENU_EDIT:
        		// アラーム情報をPreferenceに読み込み、編集画面を開く。
                int alarmId = loadAlarmPrefs(info.position);
        		// The file is loaded into preferences first because Config edits those keys.
        		// newFlg false makes onActivityResult replace the row instead of adding one.
        		openAlarmConfig(info.position, alarmId, false);
        		handled = true;
        		break;
        	// Dialog削除の呼び出し
        	case MENU_DELETE:
        	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        	    dialog.setTitle("削除");
        	    dialog.setMessage("アラームを削除しますか？");
        	    // Deletion happens only in AlarmDeleteListener when the user confirms; it receives
        	    // the menu info to know which row.
        	    dialog.setPositiveButton("はい", new AlarmDeleteListener(this, info));
        	    dialog.setNegativeButton("いいえ", new ListViewNoOpDialogListener(this));
        	    dialog.setCancelable(true);
        	    dialog.create().show();
        		handled = true;
        		break;
        	default:
        		// Unknown item IDs go to the default handling, which decides the return value.
        		handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        store = new AlarmFileStore(this);
        // Starts with alarm ID 0; onContextItemSelected sets the real ID before each use.
        scheduler = new AlarmScheduler(this, 0);
        
        // listViewの取得
        listView = (ListView) findViewById(R.id.listView1);
        // Long-pressing a row raises onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AlarmItemClickListener(this));
        AlarmListAdapter adapter =
                new AlarmListAdapter(this,
                        R.layout.row_alarm, 0, alarms);
        listView.setAdapter(adapter);
        
        // 登録済みのアラーム数と次に割り当てるアラームIDを読み込む。
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        alarmCount = prefs.getInt("pre_key_alarm_num", 0);
        nextAlarmId = prefs.getInt("pre_key_alarm_id", 1);

        // Must run before the rows are built, so that a first launch has one default file to show.
        alarmCount = createFirstAlarm(alarmCount);
        
        // 保存済みのアラームをリスト表示する
        String fileNames[] = store.listFiles();
        int i;
        // Rows come from the first alarmCount entries of the listing, not from every file present,
        // so the count must not exceed the number of files.
        for (i = 0; i < alarmCount; i++) {
        	DebugLog.debug("" + fileNames[i]);
            String[] temp = readAlarmTimeAndRepeat(fileNames[i]);
            alarms.add(new AlarmItem(
                        this,
                        TimePickerPreference.formatTime(Integer.parseInt(temp[0])),
                        formatRepeat(temp[1]), isAlarmOn(fileNames[i])
                        ));
        }

        DebugLog.debug("pre_key_time = " + PreferenceManager.
                getDefaultSharedPreferences(this).
                getInt(getString(R.string.pre_key_time), 0));

        // 画面を離れる際にActivityを終了する
        finishOnLeave = true;
    }

    /*
     * コンテキストメニュー
     * （ON/OFF切り替え、編集、削除) 
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)menuInfo;

        String[] alarmInfo = store.readAlarmData(info.position);

        menu.setHeaderTitle("" + TimePickerPreference.formatTime(Integer.parseInt(alarmInfo[1])));
        menu.setHeaderIcon(android.R.drawable.ic_lock_idle_alarm);

        if (alarmInfo[0].equals("1"))
            menu.add(0, MENU_TOGGLE, 0, "アラームをOFFにする");
        else
            menu.add(0, MENU_TOGGLE, 0, "アラームをONにする");
                menu.add(0, MENU_EDIT, 0, "アラームを編集");
                menu.add(0, MENU_DELETE, 0, "アラームを削除");
    }

    @Override
    public void onDestroy() {
        DebugLog.debug("onDestroy()");
        super.onDestroy();
    }

    /**
     * リスト表示へのアラームを新規追加するボタン処理
     *  
     * @param v　処理したView
     */
    public void onListAddButton(final View v) {
        DebugLog.debug("listViewNum = " + alarmCount);
        // The count caps alarms at 10, and reaching it only shows a toast.
        if (alarmCount == 10) {
            Toast.makeText(this, "アラームの登録は10個までとなります", Toast.LENGTH_SHORT).show();
        } else {
            // The new file is expected at index alarmCount of the store's listing. For example,
            // with 3 alarms the new one is position 3 and the count then becomes 4.
            final int addTargetId = alarmCount;
            // 現在時刻からアラームごとのファイル名を作成。
            long timeMillis = System.currentTimeMillis();
            String outputFileName = timeMillis + ".txt";
	        writeAlarmFile(outputFileName, false, nextAlarmId);
	        DebugLog.debug("新規アラーム作成：" + outputFileName + "id = " + alarmCount);
	        
	        // アラームIDを異なるものにするため。
	        nextAlarmId++;
	        // Both the next ID and the count are committed before Config opens. A cancelled new
	        // alarm is undone in onActivityResult.
	        prefs.edit().putInt("pre_key_alarm_id", nextAlarmId).commit();
	        	        
	        alarmCount++;
	        prefs.edit().putInt("pre_key_alarm_num", alarmCount).commit();

	        // 今編集したファイルの情報をprefarencesに格納する。
	        int newAlarmId = loadAlarmPrefs(addTargetId);

	        // アラーム設定画面に遷移する。
	        openAlarmConfig(addTargetId, newAlarmId, true);
        }
        listView.invalidateViews();
        DebugLog.debug("onListAddButton");
    }
    
    @Override
    public void onPause() {
        DebugLog.debug("onPause()");
        super.onPause();
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        DebugLog.debug("onUserLeaveHint()");
        // finishOnLeave is false while Config is open, so this activity stays alive to receive the
        // result.
        if (finishOnLeave) {
            finish();
        }
    }
}
