/*
 * A dialog preference that edits a time of day, stored as one int of minutes since midnight. It
 * also holds static helpers that split and format such values for the scheduler and the settings
 * screen. The dialog view is a 24-hour TimePicker preset from the stored value. When the dialog
 * closes, the picker's hour and minute are read. On OK they are combined, persisted and passed to
 * the change listeners.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import jp.co.rennetix.log.DebugLog;

public class TimePickerPreference extends DialogPreference {

    private TimePicker timePicker;

    /**
     * The minute from the previous time change; it is only logged.
     */
    int lastMinute;
    /**
     * Hour and minute last loaded into the picker or read from it. Set in onCreateDialogView and
     * onDialogClosed.
     */
    int hourOfDay;
    int minuteOfHour;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * 設定時刻を更新した時にトーストに表示する文字列を生成します。
     *
     * @param hourOfDay 時
     * @param minute    分
     * @return トーストに表示する文字列
     */
    public static String formatSetTimeMessage(int hourOfDay, int minute) {
        String formatTime = "";
        // Hour and minute are zero-padded to two digits, each followed by a unit character, and a
        // closing phrase is appended. Example: hour 7, minute 5 gives 07, unit, 05, unit, then the
        // phrase.
        if (hourOfDay < 10) {
            formatTime += "0" + hourOfDay;
        } else {
            formatTime += hourOfDay;
        }
        formatTime += "\u6642";
        if (minute < 10) {
            formatTime += "0" + minute;
        } else {
            formatTime += minute;
        }
        formatTime += "\u5206\u306b\u8a2d\u5b9a\u3055\u308c\u307e\u3057\u305f";
        DebugLog.debugWithTag("getSummaryToast", formatTime + "");
        return formatTime;
    }

    /**
     * int型の値(分)を時間と分に分割します。
     *
     * @param minutes minutes
     * @return minutes/60とminutes%60をセットした要素数2の配列
     */
    public static int[] splitMinutes(int minutes) {
        // Example: 485 gives {8, 5}. A value of 1440 or more gives an hour of 24 or more.
        return new int[]{minutes / 60, minutes % 60};
    }

    /**
     * 時刻をフォーマットします。
     *
     * @param minutes minutes
     * @return result
     */
    public static String formatTime(int minutes) {
        // Example: 485 gives 08:05, and 0 gives 00:00. Only parts below 10 get a leading zero.
        int hours = minutes / 60;
        int mins = minutes % 60;

        String result = "";
        if (hours < 10) {
            result = result + "0";
        }
        result = result + hours + ":";
        if (mins < 10) {
            result = result + "0";
        }
        result = result + mins;
        DebugLog.debugWithTag("TimePicker", result + "");
        return result;
    }


    @Override
    protected View onCreateDialogView() {
        DebugLog.debug("onTimeChanged");
        timePicker = new TimePicker(getContext());
        // When nothing is stored yet the value reads as 0, so the picker starts at 00:00.
        final int[] time = splitMinutes(this.getPersistedInt(0));
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(time[0]);
        timePicker.setCurrentMinute(time[1]);
        hourOfDay = time[0];
        minuteOfHour = time[1];
        DebugLog.debug("time[0] = " + time[0]);
        DebugLog.debug("time[1] = " + time[1]);
        timePicker.setOnTimeChangedListener(new TimePickerChangeListener(this));
        return timePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        DebugLog.debugWithTag("onDialogClosed", "positiveResult" + positiveResult);
        DebugLog.debugWithTag("onDialogClosed", "hourOfDay = " + hourOfDay + "minute = " + minuteOfHour);
        DebugLog.debug("hourOfDay:" + timePicker.getCurrentHour());
        DebugLog.debug("minute:" + timePicker.getCurrentMinute());
        // The picker values are read even on Cancel, so hourOfDay and minuteOfHour hold the last
        // shown time either way. Only OK persists it.
        hourOfDay = timePicker.getCurrentHour();
        minuteOfHour = timePicker.getCurrentMinute();
        if (positiveResult) {
            // Example: 7:05 gives 7 * 60 + 5 = 425.
            int time = hourOfDay * 60 + minuteOfHour;
            // Persisted before callChangeListener, so a listener that rereads the stored value,
            // such as ConfigTimeChangeListener, sees the new time. The listeners' return value
            // does not undo the save.
            persistInt(time);
            callChangeListener(time);
        }
        super.onDialogClosed(positiveResult);
    }
}
