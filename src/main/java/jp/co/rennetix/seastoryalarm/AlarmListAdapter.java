/*
 * Binds each AlarmItem in the adapter's list to a row that is reused or freshly inflated. The row
 * shows the name and the repeat text, a toggle that matches the enabled flag, and white or gray
 * text to match that flag. Each row gets a new AlarmToggleListener that holds the row position, a
 * new AlarmScheduler, a new AlarmFileStore and the row's views. A tap on the toggle therefore
 * schedules or cancels that alarm and stores the new state.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import jp.co.rennetix.log.DebugLog;

/**
 * Builds list rows with a name, repeat text and enable toggle for each AlarmItem.
 */
public class AlarmListAdapter extends ArrayAdapter {
    /**
     * Kept so that getView can build an AlarmScheduler and an AlarmFileStore for each row.
     */
    private Context context;
    private LayoutInflater inflater;

    /**
     * The row layout that is inflated when there is no convertView to reuse.
     */
    private int layoutResource;

    public AlarmListAdapter(Context context, int layoutResource, int textViewResourceId, List objects) {
        super(context, layoutResource, textViewResourceId, objects);
        this.layoutResource = layoutResource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // スケジューラー
        final AlarmScheduler scheduler = new AlarmScheduler(context, position);
        // Each getView call creates its own scheduler and store. The scheduler's id starts as the
        // row position, and the toggle listener replaces it with the stored alarm id before use.
        final AlarmFileStore alarmStore = new AlarmFileStore(context);
        View view;

        // 再利用できるViewが無ければlayoutResourceから生成する
        if (convertView == null) {
            view = inflater.inflate(layoutResource, parent, false);
        } else {
            view = convertView;
        }

        TextView textName;
        TextView textRepeat;
        final ToggleButton toggle;

        // A cast fails with ClassCastException when an ID names a view of another type, and that
        // failure is rethrown as IllegalStateException.
        try {
            // テキストを表示するViewのID。これが無いと張付け先が無いので表示すべきテキストも取得できない訳だからエラーが発生
            textName = (TextView) view.findViewById(R.id.txtBookName);
            textRepeat = (TextView) view.findViewById(R.id.txtBookId);
            toggle = (ToggleButton) view.findViewById(R.id.ToggleButton01);
        } catch (ClassCastException e) {
            Log.e("AlarmListAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("AlarmListAdapter requires the resource ID to be a TextView", e);
        }

        final AlarmItem item = (AlarmItem) getItem(position);
        textName.setText(item.getName());
        textRepeat.setText(item.getRepeatText());
        toggle.setChecked(item.isEnabled());
        // The tag records the row position on the toggle. The click listener does not read it,
        // because it keeps its own copy of the position.
        toggle.setTag(position);
        // 有効状態に応じて文字色を変更
        if (!item.isEnabled()) {
            // Disabled alarms are drawn in gray and enabled ones in white. Both branches set a
            // color because a reused row may still carry the other color.
            textName.setTextColor(Color.GRAY);
            textRepeat.setTextColor(Color.GRAY);
        } else {
            textName.setTextColor(Color.WHITE);
            textRepeat.setTextColor(Color.WHITE);
        }

        // トグル押下時の処理
        toggle.setOnClickListener(new AlarmToggleListener(this, position, scheduler, alarmStore, toggle, textRepeat, textName));

        DebugLog.debug("position = " + position);
        return view;
    }

}
