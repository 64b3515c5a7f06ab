/*
 * On OK, saves the edited weekday flags through Config and sets the preference summary from
 * Config.describeRepeat.
 */
package jp.co.rennetix.seastoryalarm;

import android.content.DialogInterface;
import android.preference.Preference;

class RepeatConfirmListener implements DialogInterface.OnClickListener {

    final ConfigRepeatClickListener owner;
    private final boolean[] checkedItems;
    private final Preference preference;

    RepeatConfirmListener(ConfigRepeatClickListener owner, boolean[] checkedItems, Preference preference) {
        this.owner = owner;
        this.checkedItems = checkedItems;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // checkedItems is the array the dialog edited in place. It is saved before the summary is
        // built, so the summary is made after the new flags are stored.
        owner.config.saveRepeat(checkedItems);
        preference.setSummary(owner.config.describeRepeat());
    }
}
