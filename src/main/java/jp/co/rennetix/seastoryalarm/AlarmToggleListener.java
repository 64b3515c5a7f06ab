/*
 * Reacts to a tap on a row's toggle. It looks up the stored alarm for the row position and either
 * schedules it, with a toast and a notification, when the toggle is now on, or cancels it when it
 * is off. It then updates the in-memory item, the row's text colors and the stored enabled flag.
 */
package jp.co.rennetix.seastoryalarm;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.rennetix.log.DebugLog;

class AlarmToggleListener implements View.OnClickListener {

    final AlarmListAdapter adapter;
    private final int position;
    private final AlarmScheduler scheduler;
    private final AlarmFileStore alarmStore;
    private final ToggleButton toggle;
    private final TextView repeatView;
    private final TextView nameView;

    AlarmToggleListener(AlarmListAdapter adapter, int position, AlarmScheduler scheduler, AlarmFileStore alarmStore, ToggleButton toggle, TextView repeatView, TextView nameView) {
        this.adapter = adapter;
        this.position = position;
        this.scheduler = scheduler;
        this.alarmStore = alarmStore;
        this.toggle = toggle;
        this.repeatView = repeatView;
        this.nameView = nameView;
    }

    @Override
    public void onClick(View v) {
        final AlarmItem item = (AlarmItem) adapter.getItem(position);

        DebugLog.debug("setOnClickListener");
        // それぞれ
        // トグルがOFFに変えられた、ONに変えられた時
        // アラームリストファイルのenable変更
        scheduler.setAlarmId(alarmStore.getAlarmId(position));
        // ToggleButton flips its checked state before it calls the click listener, so isChecked
        // already returns the new state.
        if (toggle.isChecked()) {
            scheduler.setAlarm(alarmStore.getFileNameAt(position), true, true);
        } else {
            scheduler.cancelAlarm();
        }

        item.setEnabled(toggle.isChecked());
        // 有効状態に応じて文字色を変更
        if (!toggle.isChecked()) {
            repeatView.setTextColor(Color.GRAY);
            nameView.setTextColor(Color.GRAY);
        } else {
            nameView.setTextColor(Color.WHITE);
            repeatView.setTextColor(Color.WHITE);
        }
        // Written last. If setAlarm throws, the item, the colors and the stored flag all keep
        // their earlier values.
        alarmStore.setAlarmEnabled(position, toggle.isChecked());
    }
}
