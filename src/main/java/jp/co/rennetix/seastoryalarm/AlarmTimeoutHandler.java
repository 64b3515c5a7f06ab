/*
 * Handles a timeout for AlarmActivity. Any message that arrives stops the alarm, schedules a
 * snooze with argument 1 and finishes the activity.
 */
package jp.co.rennetix.seastoryalarm;

import android.os.Handler;
import android.os.Message;

import jp.co.rennetix.log.DebugLog;

/**
 * タイムアウト監視ハンドラー。
 */
class AlarmTimeoutHandler extends Handler {

    final AlarmActivity activity;

    AlarmTimeoutHandler(AlarmActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Clears any other queued messages with what 0, so a duplicate timeout does not repeat the
        // stop and the snooze.
        removeMessages(0);

        DebugLog.debug("handleMessage");

        activity.stopAlarm();
        activity.scheduleSnooze(1);
        activity.finish();

    }
}
