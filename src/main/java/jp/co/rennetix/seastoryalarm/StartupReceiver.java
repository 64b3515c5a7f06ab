/*
 * On each broadcast, re-schedules every alarm whose file is marked on. It reads the alarm count
 * from pre_key_alarm_num and walks that many files of the store. For each enabled alarm, the
 * scheduler's ID is switched to that file's alarm ID before setAlarm, so a single scheduler serves
 * all the alarms in turn.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.rennetix.log.DebugLog;

public class StartupReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;
    // アラームの保存先のファイルを管理するクラス
    AlarmFileStore fileStore;
    AlarmScheduler scheduler; 

    /* 電源投入時の自動起動
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     * 自動起動はアラームが設定されているアラームにのみ発行される。
     * */
    @Override
    public void onReceive(Context context, Intent intent) {

        fileStore = new AlarmFileStore(context);
        scheduler = new AlarmScheduler(context, 0);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int alarmCount = prefs.getInt("pre_key_alarm_num", 0);

        // Indexes into this listing must match the indexes that isAlarmEnabled and getAlarmId
        // take, since all three are used with the same i.
        String fileNames[] = fileStore.listFiles();
        // 自動起動はアラームがONになっている物のみ、起動する
        for (int i = 0; i < alarmCount; i++) {
            if (fileStore.isAlarmEnabled(i)) {
            	DebugLog.debug("on  i = " + i);
            	// アラームIDの割り当て　コンストラクタで0が割り当てられているので、１アラームのみ管理であれば、ここに記述なくても良い
            	scheduler.setAlarmId(fileStore.getAlarmId(i));
                scheduler.setAlarm(fileNames[i], false, false);
            }
        	else {
        		DebugLog.debug("off i = " + i);
        	}
        }
        DebugLog.debug("StartupReceiver");
    }
}
