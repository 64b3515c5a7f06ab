package jp.co.rennetix.seastoryalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.co.rennetix.log.DebugLog;

/**
 * アラーム通知サービスを管理するクラス。 
 */
public class NotificationService extends Service {

    /**
     * 未使用
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * アラームを停止し、繰り返し設定がある場合はアラームの再セットを行う。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmFileStore fileStore = new AlarmFileStore(this);
        DebugLog.debug("onStartCommand");
        // The intent must carry the name of an existing alarm file; a restart after the system kills
        // the service delivers it again, as START_REDELIVER_INTENT asks.
        final String configFileName = intent.getStringExtra("fileNameNotification");
        DebugLog.debug("configFileName = " + configFileName);
        final String[] fileValues = fileStore.readFileLines(configFileName);
        // This ID goes both to the scheduler's constructor and to setAlarmId, so the scheduler
        // targets this alarm.
        int alarmId = Integer.parseInt(fileValues[10]);
        DebugLog.debug("alarmID = " + alarmId);
        AlarmScheduler scheduler = new AlarmScheduler(this, alarmId);
        // アラーム停止
        stopService(new Intent(this, AlarmService.class));
        // アラーム再セット
        if (fileValues[2].equals("0000000")) {
            // A one-shot alarm has fired, so its file, found by name, is marked off and its
            // scheduled alarm is cancelled.
            fileStore.setAlarmEnabled(fileStore.indexOfFile(configFileName), false);
            scheduler.cancelAlarm();
        } else {
            DebugLog.debug("アラームの再セット処理");
            scheduler.setAlarmId(alarmId);
            scheduler.setAlarm(configFileName, false, true);
        }
        stopSelf(startId);
        return START_REDELIVER_INTENT;
    }
}
