/*
 * Opens a multi-choice dialog of seven weekday labels, preloaded from Config's stored repeat
 * flags. Each tick changes the flags array in place. OK saves the array and refreshes the
 * preference summary through RepeatConfirmListener, and Cancel closes the dialog without saving.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.AlertDialog;
import android.preference.Preference;

import jp.co.rennetix.log.DebugLog;

class ConfigRepeatClickListener implements Preference.OnPreferenceClickListener {

    final Config config;
    private final Preference preference;

    ConfigRepeatClickListener(Config config, Preference preference) {
        this.config = config;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DebugLog.debug("onPreferenceClick pre_key_repeat");
        String[] items = {
                "\u6708\u66dc\u65e5", "\u706b\u66dc\u65e5", "\u6c34\u66dc\u65e5", "\u6728\u66dc\u65e5", "\u91d1\u66dc\u65e5", "\u571f\u66dc\u65e5",
                "\u65e5\u66dc\u65e5"};
        // The array must have seven entries in the same order as the labels. The dialog writes
        // each tick into it, and the OK listener receives this same array, so it sees the edits.
        // Cancel discards them, because the array is read again on every click.
        final boolean[] checkedItems = config.readRepeatFlags();

        AlertDialog.Builder builder = new AlertDialog.Builder(config);
        builder.setTitle("\u7e70\u308a\u8fd4\u3057")
                .setMultiChoiceItems(items, checkedItems, new RepeatChoiceListener(this))
                .setPositiveButton("OK", new RepeatConfirmListener(this, checkedItems, this.preference))
                .setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new NoOpDialogListener(this))
                .show();
        // Returning true marks the click as handled.
        return true;
    }
}
