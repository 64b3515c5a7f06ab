/*
 * Shows the ringing alarm full screen. It reads the alarm file named by the alarmTypeActivity
 * extra, then plays a looping sound, vibrates, animates the character and arms an auto-silence
 * timeout. The alarm ends through the stop path (onClickClock, also run when the user leaves),
 * through scheduleSnooze, or in onDestroy. configSetFlg records that disabling, rescheduling or
 * snoozing is done, so onDestroy does not repeat it. stopAlarm is the shared teardown for sound,
 * vibration, animation and AlarmService.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

import jp.co.rennetix.log.DebugLog;

public class AlarmActivity extends Activity {

	/**
	 * Read from field 10. It is the snooze PendingIntent request code, the id given to
	 * AlarmScheduler and the notification id cancelled in onCreate.
	 */
	private int alarmSetId;
	private String alarmFileName;
	private int alarmIndex;
	/**
	 * Lines of the alarm file, read by position: 2 pattern, 3 character, 4 volume, 5 snooze
	 * choice, 6 vibrate, 7 manner flag, 8 auto-silence choice, 10 id, 11 sound, 12 message.
	 */
	private String[] configValues;
	private AlarmFileStore alarmConfig;
	private int alarmChar;
	private int soundType;
	boolean vibrateEnabled;
	private boolean mannerModeFlg;
	/**
	 * False until the alarm has been disabled, rescheduled or snoozed; onDestroy does that work
	 * itself only while this is false.
	 */
	private boolean configSetFlg;
	private AlarmScheduler alarmScheduler;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Static fields outlive the activity instance; stopAlarm releases and clears the player, so a
	 * later AlarmActivity never sees a used one.
	 */
	static SharedPreferences sharedPref;
	private int volume;
	static MediaPlayer mp;
	private Vibrator vibrator;
	/**
	 * Starts at once, vibrates 2000 ms, then pauses 500 ms; passed with repeat index 0, it loops
	 * until cancelVibration.
	 */
	private long[] vibrationPattern = { 0, 2000, 500 };
	private static int ringerMode;
	/**
	 * Carries the auto-silence timeout as message 0; the stop and snooze paths remove that message
	 * and null the field.
	 */
	private Handler autoStopHandler = null;
	private CallStateListener callStateListener;

	/**
	 * Stop path: after teardown, a field 2 of "0000000" turns the alarm off, and any other value
	 * has AlarmScheduler set it again under the same id.
	 */
	public void onClickClock(View v) {
		DebugLog.debug("アラームのストップボタンが呼ばれた");
		stopAlarm();

		// アラームのＯＦＦ処理

		if (configValues[2].equals("0000000")) {
			alarmConfig.setAlarmEnabled(alarmIndex, false);
		} else {
			// アラームの再セット処理
			DebugLog.debug("アラームの再セット処理");
			alarmScheduler.setAlarmId(alarmSetId);
			alarmScheduler.setAlarm(alarmFileName, false, true);
		}
		// Marks the alarm as handled, so onDestroy, reached through finish, skips the same
		// disable-or-reschedule.
		configSetFlg = true;

		Toast.makeText(this, "アラームを停止しました", Toast.LENGTH_LONG).show();
		DebugLog.debug("onClickClock loopEngine");
		autoStopHandler.removeMessages(0);
		autoStopHandler = null;
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the alarm show over the lock screen and dismisses the keyguard, so it can be
		// stopped without unlocking.
		this.getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		DebugLog.debug("onCreate");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android throws if a window feature is requested after content is added, so this must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmactivity);
		DebugLog.debug("onCreate");
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		DebugLog.debug("onCreate");
		String charName;

		TextView textview = (TextView) findViewById(R.id.textViewMessage);
		charName = textview.getText().toString();
		TextView day = (TextView) findViewById(R.id.textDay);
		Intent intent = getIntent();
		alarmFileName = intent.getStringExtra("alarmTypeActivity");
		alarmConfig = new AlarmFileStore(this);
		// Each parseInt here throws NumberFormatException if its field is not an integer.
		configValues = alarmConfig.readFileLines(alarmFileName);
		alarmIndex = alarmConfig.indexOfFile(alarmFileName);
		alarmChar = Integer.parseInt(configValues[3]);
		DebugLog.debug("alarmChar = " + alarmChar);
		alarmSetId = Integer.parseInt(configValues[10]);
		DebugLog.debug("alarmSetId = " + alarmSetId);
		soundType = Integer.parseInt(configValues[11]);
		DebugLog.debug("soundType = " + soundType);
		volume = Integer.parseInt(configValues[4]);
		mannerModeFlg = isMannerModeOn();
		DebugLog.debug("mannermodeFlg = " + mannerModeFlg);
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		ringerMode = audioManager.getRingerMode();
		DebugLog.debug("ringerMode  = " + ringerMode);

		configSetFlg = false;

		alarmScheduler = new AlarmScheduler(this, alarmSetId);

		ImageView myImageView = (ImageView) findViewById(R.id.clock);
        // Characters 3 and 4 have their own images but reuse the names of 0 and 1; an index
        // outside 0–4 keeps the layout's text and image.
        if(alarmChar == 0){
         myImageView.setImageResource(R.drawable.clock0);
         charName="マリンちゃん";
       }
       if(alarmChar == 1) {
        myImageView.setImageResource(R.drawable.clock1);
        charName="ウリンちゃん";
       }
       if(alarmChar == 2){
        myImageView.setImageResource(R.drawable.clock2);
        charName="ワリンちゃん";
       }
       if(alarmChar == 3){
           myImageView.setImageResource(R.drawable.clock3);
           charName="マリンちゃん";
          }
          if(alarmChar == 4) {
           myImageView.setImageResource(R.drawable.clock4);
           charName="ウリンちゃん";
          }
		

		setVolumeControlStream(AudioManager.STREAM_ALARM);
		// Sets the device-wide alarm stream volume to field 4 with no flags, so no volume panel
		// appears.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);

		// Starts as ring_01, so a soundType outside 0–4 still plays the first ring.
		String uri = "android.resource://" + getPackageName() + "/" + R.raw.ring_01;
		if (soundType == 0) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.ring_01;
		}
		if (soundType == 1) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.ring_02;
		}

		if (soundType == 2) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.ring_03;
		}

		if (soundType == 3) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.ring_04;
		}

		if (soundType == 4) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.ring_05;
		}

		Uri mediaUri = Uri.parse(uri);

		// アラーム音をループ再生
		DebugLog.debugWithTag("MediaPlayer", "sound play 前");

		// If prepare or start fails, the exception is printed and the player released, so the
		// alarm stays quiet.
		if (shouldPlaySound()) {
			mp = new MediaPlayer();
			try {
				mp.setDataSource(this, mediaUri);
				// MediaPlayer only honours the stream type if it is set before prepare.
				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				mp.setLooping(true);
				mp.prepare();
				mp.start();
				DebugLog.debugWithTag("MediaPlayer", "sound prepare 後");
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
				mp.release();
				mp = null;
			}
		}
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.vibration);
		myImageView = (ImageView) findViewById(R.id.clock);
		myImageView.startAnimation(anim);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrateEnabled = isVibrateEnabled();
    	
    	startVibration();
    	
    	
    	// A null or empty message shows the character name with the touch-to-dismiss text;
    	// otherwise field 12 is shown as written.
    	if(configValues[12] == null ||configValues[12].equals("") ){
    		DebugLog.debug("null");
    		textview.setText(charName + "タッチでアラーム解除");
    		
    	}else{
    		DebugLog.debug("文字データあり データSet！");
    		textview.setText( ""+configValues[12]);
    	}

		
		
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so March gives 2 and this shows 3; the label reads like
		// 3月5日(火).
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);

		StringBuffer dayInfo = new StringBuffer();

		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			dayInfo.append("(月)");
			break;
		case Calendar.TUESDAY:
			dayInfo.append("(火)");
			break;
		case Calendar.WEDNESDAY:
			dayInfo.append("(水)");
			break;
		case Calendar.THURSDAY:
			dayInfo.append("(木)");
			break;
		case Calendar.FRIDAY:
			dayInfo.append("(金)");
			break;
		case Calendar.SATURDAY:
			dayInfo.append("(土)");
			break;
		case Calendar.SUNDAY:
			dayInfo.append("(日)");
			break;
		}

		day.setText(month + "月" + date + "日" + dayInfo);

		// WakeLock関係
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Turns the screen on at full brightness; ON_AFTER_RELEASE keeps it lit a little after the
		// lock ends.
		int wakeLockMode = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE;
		wakeLock = powerManager.newWakeLock(wakeLockMode, "disableLock");
		// The 1000 ms timeout releases the lock by itself.
		wakeLock.acquire(1000);
		

		// 自動停止Handler
		autoStopHandler = new AlarmTimeoutHandler(this);
		startAutoSilence();
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		callStateListener = new CallStateListener(this);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any notification posted under this alarm's id now that the alarm is on screen.
		notificationManager.cancel(alarmSetId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reached without a stop or snooze, so it performs the same stop and disable-or-reschedule
		// as onClickClock.
		if (configSetFlg == false) {
			// アラーム強制終了
			DebugLog.debug("強制終了処理");
			stopAlarm();
			if (configValues[2].equals("0000000")) {
				alarmConfig.setAlarmEnabled(alarmIndex, false);
			} else {
				// アラームの再セット処理
				DebugLog.debug("アラームの再セット処理");
				alarmScheduler.setAlarmId(alarmSetId);
				alarmScheduler.setAlarm(alarmFileName, false, true);
			}
		}

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
				PhoneStateListener.LISTEN_NONE);
		DebugLog.debug("onDestroy = " + alarmSetId);

		DebugLog.debug("configSetFlg = " + configSetFlg);
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.debug("onPause ");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts a player that still exists but is not playing, for example after it was paused.
		if (mp != null && !mp.isPlaying()) {
			mp.start();
		}
		DebugLog.debug("onResume");
	}

	/**
	 * Sets a one-shot wake-up alarm that restarts AlarmService with this file. Field 5 (0–5) picks
	 * the delay: for example, 2 gives 15 minutes, 15*60*1000 = 900000 ms after elapsedRealtime. A
	 * condition of 0 shows the snooze toast; any other value shows the auto-silence toast.
	 */
	final void scheduleSnooze(int condition) {

		AlarmManager alarmMgr;
		PendingIntent resultPendingIntent;

		alarmMgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);

		Intent intent = new Intent(this, AlarmService.class);

		intent.putExtra("alarmTypeService", alarmFileName);

		// Request code alarmSetId with FLAG_CANCEL_CURRENT replaces an earlier pending snooze for
		// this alarm.
		resultPendingIntent = PendingIntent.getService(this, alarmSetId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		int snoozeType = Integer.parseInt(configValues[5]);
		int[] snoozeTime = { 5, 10, 15, 20, 25, 30 };

		DebugLog.debug("snoozeType = " + snoozeType);
		DebugLog.debug("snoozeMinute = " + snoozeTime[snoozeType]);

		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + snoozeTime[snoozeType] * 60
						* 1000, resultPendingIntent);

		if (condition == 0) {
			Toast.makeText(this, snoozeTime[snoozeType] + "分のスヌーズ",
					Toast.LENGTH_LONG).show();
			alarmScheduler.showSnoozeNotification(snoozeTime[snoozeType] + "",
					alarmFileName, true);
		} else {
			Toast.makeText(this, "自動消音しました", Toast.LENGTH_LONG).show();
			alarmScheduler.showSnoozeNotification(snoozeTime[snoozeType] + "",
					alarmFileName, false);
		}

		autoStopHandler.removeMessages(0);
		autoStopHandler = null;
		// The snooze is the alarm's next ring, so onDestroy must not disable or reschedule it.
		configSetFlg = true;
	}

	/**
	 * Stops the sound and AlarmService first, then snoozes; scheduleSnooze sets configSetFlg
	 * before finish.
	 */
	public void onSnoozeButton(View v) {
		stopAlarm();
		scheduleSnooze(0);
		finish();
	}

	@Override
	public void onUserLeaveHint() {

		super.onUserLeaveHint();

		DebugLog.debug("onUserLeaveHint()");
		onClickClock(null);
		
	}

	private boolean isVibrateEnabled() {
		boolean flag;
		int vibmode = Integer.parseInt(configValues[6]);

		if (vibmode == 0) {
			flag = false;
		} else {
			flag = true;
		}
		DebugLog.debug("バイブ " + flag);
		return flag;
	}

	/**
	 * Any non-zero field 7 lets the sound play even when the ringer is silent or on vibrate.
	 */
	private boolean isMannerModeOn() {
		boolean flag;
		int mannermodeint = Integer.parseInt(configValues[7]);

		if (mannermodeint == 0) {
			flag = false;
		} else {
			flag = true;
		}
		DebugLog.debug("マナー " + flag);
		return flag;
	}

	/**
	 * Shared teardown; stopping AlarmService runs its onDestroy, which cancels the ongoing ringing
	 * notification.
	 */
	final void stopAlarm() {
		if (mp != null) {
			// pause before stop; the player here is always prepared, as onCreate releases one that
			// fails.
			mp.pause();
			mp.stop();
			mp.release();
			mp = null;
		}
		cancelVibration();
		ImageView myImageView = (ImageView) findViewById(R.id.clock);
		myImageView.clearAnimation();
		this.stopService(new Intent(this, AlarmService.class));
	}

	/**
	 * Field 8 (0–5) picks the minutes: for example, 1 gives 60*1000*10 = 600000 ms before message
	 * 0 reaches the handler.
	 */
	private void startAutoSilence() {

		int autoTimeType = Integer.parseInt(configValues[8]);
		int[] autoTime = { 5, 10, 15, 20, 25, 30 };
		DebugLog.debug("自動消音時間　autoslentTime[" + autoTimeType + "]"
				+ autoTime[autoTimeType]);

		autoStopHandler.sendEmptyMessageDelayed(0, 60 * 1000
				* autoTime[autoTimeType]);

	}

	/**
	 * True in normal ringer mode, or in any mode when the manner flag is set; silent or vibrate
	 * without the flag gives false, so no player is created.
	 */
	private boolean shouldPlaySound() {
		boolean result = false;
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
			DebugLog.debug("RINGER_MODE_NORMAL");
		if (ringerMode == AudioManager.RINGER_MODE_SILENT)
			DebugLog.debug("RINGER_MODE_SILENT");
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
			DebugLog.debug("RINGER_MODE_VIBRATE");
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL
				|| mannerModeFlg == true) {
			result = true;
		}
		return result;
	}

	/**
	 * Ignores the manner flag and reads the ringer mode afresh, so silent mode never vibrates.
	 */
	public void startVibration() {
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		int mode = am.getRingerMode();

		if (vibrateEnabled 
				&& (mode == AudioManager.RINGER_MODE_NORMAL
						|| mode == AudioManager.RINGER_MODE_VIBRATE)) {
			vibrator.vibrate(vibrationPattern, 0);
		}
	}
	
	public void cancelVibration() {
		vibrator.cancel();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Swallows the back key's down event so back cannot dismiss the alarm; other keys pass
		// through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
