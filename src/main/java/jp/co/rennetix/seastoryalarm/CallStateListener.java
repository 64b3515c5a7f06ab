/*
 * Watches the phone's call state for AlarmActivity and pauses the shared static AlarmActivity.mp
 * when a call starts ringing.
 */
package jp.co.rennetix.seastoryalarm;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import jp.co.rennetix.log.DebugLog;

/**
 * 着信状態を監視するリスナー。
 */
class CallStateListener extends PhoneStateListener {

    final AlarmActivity activity;

    CallStateListener(AlarmActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // 着信時
                if (AlarmActivity.mp != null && AlarmActivity.mp.isPlaying()) {
                    AlarmActivity.mp.pause();
                }
                DebugLog.debug("\u7740\u4fe1\u4e2d");
                break;
            // Idle and off-hook states are ignored.
            default:
                break;
        }
    }
}
