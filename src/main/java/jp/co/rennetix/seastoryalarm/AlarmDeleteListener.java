/*
 * Handles the confirm button of a delete dialog for one list row: it drops the row, deletes the
 * matching file, lowers and stores the alarm count, redraws the list and cancels the scheduled
 * alarm.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.DialogInterface;
import android.widget.AdapterView;

class AlarmDeleteListener implements DialogInterface.OnClickListener {
    private final AdapterView.AdapterContextMenuInfo menuInfo;
    final ListViewActivity activity;

    AlarmDeleteListener( ListViewActivity activity , AdapterView.AdapterContextMenuInfo info ) {
        this.activity = activity;
        this.menuInfo = info;
    }

    @Override
    public void onClick( DialogInterface dialog , int which ) {
        activity.alarms.remove( menuInfo.position );
        // The file is found by the same position in the sorted file list, so list rows and sorted
        // files must stay in the same order.
        activity.deleteFile( activity.store.getFileNameAt( menuInfo.position ) );
        activity.alarmCount--;
        activity.prefs.edit().putInt( "pre_key_alarm_num" , activity.alarmCount ).commit();
        activity.listView.invalidateViews();
        activity.scheduler.cancelAlarm();
    }
}
