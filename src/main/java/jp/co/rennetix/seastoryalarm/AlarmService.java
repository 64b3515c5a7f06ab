package jp.co.rennetix.seastoryalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import jp.co.rennetix.log.DebugLog;

/**
 * Started by the alarm to launch AlarmActivity and post an ongoing notification; a second start
 * while running treats the alarm as finished.
 */
public class AlarmService extends Service {

	private NotificationManager nm;
	private AlarmScheduler alarmStore;
	private boolean loopflg;
	private String alarmType;
	private AlarmFileStore alarmConfig;
	private int configIndex;
	private int alarmId;

	@Override
	public void onCreate() {
		// Fresh instance: the next start command is the first ring.
		loopflg = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.info("onBind");
		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// nm is only set on the first-start path; it would be null if the service were destroyed
		// before that ran.
		nm.cancel(1111);
		loopflg = false;
		DebugLog.debug("onDestroy = " + alarmId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.debug("onStartCommand");

		alarmConfig = new AlarmFileStore(this);

		// After the process is killed, START_REDELIVER_INTENT delivers this intent again, not null.
		alarmType = intent.getStringExtra("alarmTypeService");
		DebugLog.debug("configFileName = " + alarmType);
		String[] configValues = alarmConfig.readFileLines(alarmType);
		alarmId = Integer.parseInt(configValues[10]);
		DebugLog.debug("alarmID = " + alarmId);

		configIndex = alarmConfig.indexOfFile(alarmType);

		alarmStore = new AlarmScheduler(this, alarmId);

		Intent intent2 = null;
		// First start rings; later starts while still alive disable or reschedule instead of
		// ringing again.
		if (loopflg == false) {

			intent2 = new Intent(AlarmService.this, AlarmActivity.class);
			intent2.putExtra("alarmTypeActivity", alarmType);

			// NEW_TASK is required to start an activity from a service context.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);

			PendingIntent pi = PendingIntent.getActivity(this, 0, intent2,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

			builder.setTicker("アラーム鳴動中！");

			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText("アラーム鳴動中！");
			builder.setContentIntent(pi);
			builder.setWhen(System.currentTimeMillis());
			Notification notification = builder.getNotification();

			// Adding flags assumes neither bit is already set; adding a set bit would corrupt the
			// value.
			notification.flags = notification.flags
					+ Notification.FLAG_ONGOING_EVENT + Notification.FLAG_NO_CLEAR;
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Fixed id 1111 so onDestroy can cancel exactly this notification.
			nm.notify(1111, notification);
		} else {
			// アラームのＯＦＦ処理

			if (configValues[2].equals("0000000")) {
				alarmConfig.setAlarmEnabled(configIndex, false);
			} else {
				// アラームの再セット処理
				DebugLog.debug("アラームの再セット処理");
				alarmStore.setAlarmId(alarmId);
				alarmStore.setAlarm(alarmType, false, true);
			}

		}
		loopflg = true;

		return Service.START_REDELIVER_INTENT;
	}
}
