/*
 * Mirrors each time-picker change into the owning preference's hourOfDay and minuteOfHour fields,
 * and also records the minute in lastMinute.
 */
package jp.co.rennetix.seastoryalarm;

import android.widget.TimePicker;

import jp.co.rennetix.log.DebugLog;

class TimePickerChangeListener implements TimePicker.OnTimeChangedListener {
    final TimePickerPreference preference;

    TimePickerChangeListener( TimePickerPreference preference ) {
        this.preference = preference;
    }

    @Override
    public void onTimeChanged( TimePicker picker , int hour , int minute ) {

        // lastMinute is logged before the next line overwrites it, so the log shows the previous
        // minute beside the new time.
        DebugLog.debugWithTag( "onTimeChanged" , hour + ":" + minute + ":" + preference.lastMinute );
        preference.lastMinute = minute;

        if( hour != hour ) {
            DebugLog.debug( "hourOfDay Set" );
            picker.setCurrentHour( hour );
        }
        preference.hourOfDay = hour;
        preference.minuteOfHour = minute;
    }
}
