/*
 * Runs when an alarm fires with the file name in the alarmTypeService extra. The first start of
 * this service instance opens AlarmActivity and posts an ongoing notification with id 1111. Later
 * starts while ringing is true disable or reschedule the alarm instead. ringing lives in this
 * instance, so stopService, as in AlarmActivity.stopAlarm, resets the cycle.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import jp.co.rennetix.log.DebugLog;

public class AlarmService extends Service {

	private NotificationManager nm;
	private AlarmScheduler alarmScheduler;
	private boolean ringing;
	private String alarmFileName;
	private AlarmFileStore alarmConfig;
	private int configIndex;
	private int alarmId;

	@Override
	public void onCreate() {
		ringing = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.info("onBind");
		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Removes the ringing notification when AlarmActivity stops the service.
		nm.cancel(1111);
		ringing = false;
		DebugLog.debug("onDestroy = " + alarmId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.debug("onStartCommand");

		alarmConfig = new AlarmFileStore(this);

		// After the process is killed, START_REDELIVER_INTENT delivers this intent again, not null.
		alarmFileName = intent.getStringExtra("alarmTypeService");
		DebugLog.debug("configFileName = " + alarmFileName);
		String[] configValues = alarmConfig.readFileLines(alarmFileName);
		alarmId = Integer.parseInt(configValues[10]);
		DebugLog.debug("alarmID = " + alarmId);

		configIndex = alarmConfig.indexOfFile(alarmFileName);

		alarmScheduler = new AlarmScheduler(this, alarmId);

		Intent activityIntent = null;
		if (ringing == false) {

			activityIntent = new Intent(AlarmService.this, AlarmActivity.class);
			activityIntent.putExtra("alarmTypeActivity", alarmFileName);

			// A service has no task of its own, so NEW_TASK is needed to start an activity from
			// it.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activityIntent);

			// Tapping the notification reopens the alarm screen for this file.
			PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

			builder.setTicker("アラーム鳴動中！");

			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText("アラーム鳴動中！");
			builder.setContentIntent(pi);
			builder.setWhen(System.currentTimeMillis());
			Notification notification = builder.getNotification();

			// ONGOING_EVENT and NO_CLEAR keep the ringing notification from being swiped or
			// cleared away.
			notification.flags = notification.flags
					+ Notification.FLAG_ONGOING_EVENT + Notification.FLAG_NO_CLEAR;
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify(1111, notification);
		} else {
			// アラームのＯＦＦ処理

			if (configValues[2].equals("0000000")) {
				alarmConfig.setAlarmEnabled(configIndex, false);
			} else {
				// アラームの再セット処理
				DebugLog.debug("アラームの再セット処理");
				alarmScheduler.setAlarmId(alarmId);
				alarmScheduler.setAlarm(alarmFileName, false, true);
			}

		}
		ringing = true;

		return Service.START_REDELIVER_INTENT;
	}
}
