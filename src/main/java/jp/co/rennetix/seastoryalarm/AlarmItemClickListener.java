/*
 * Opens the editor for a tapped alarm row: it passes the row id to loadAlarmPrefs and hands the
 * value it returns, with the same row id, to openAlarmConfig.
 */
package jp.co.rennetix.seastoryalarm;

import android.view.View;
import android.widget.AdapterView;

import jp.co.rennetix.log.DebugLog;

class AlarmItemClickListener implements AdapterView.OnItemClickListener {
    final ListViewActivity activity;

    AlarmItemClickListener( ListViewActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onItemClick( AdapterView<?> parent , View view , int position , long id ) {
        DebugLog.debug( "position = " + position );
        // The adapter's long row id, not the position, is narrowed to int and used as the alarm
        // index.
        int alarmId = activity.loadAlarmPrefs( (int)id );
        DebugLog.debug( "alarmId = " + alarmId );

        activity.openAlarmConfig( (int)id , alarmId , false );
    }
}
