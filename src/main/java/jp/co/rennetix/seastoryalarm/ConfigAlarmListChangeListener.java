/*
 * When the list preference's value changes, sets the preference summary to the label of the chosen
 * entry and accepts the change.
 */
package jp.co.rennetix.seastoryalarm;

import android.preference.ListPreference;
import android.preference.Preference;

import jp.co.rennetix.log.DebugLog;

class ConfigAlarmListChangeListener implements Preference.OnPreferenceChangeListener {

    final Config config;
    private final Preference preference;

    ConfigAlarmListChangeListener(Config config, Preference preference) {
        this.config = config;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        DebugLog.debugWithTag("config", "pre_key_alarm_list");
        // Uses the preference given at construction, which must be a ListPreference, rather than
        // the callback argument.
        ListPreference listPreference = (ListPreference) this.preference;

        // newValue must be one of the preference's entry values. findIndexOfValue returns -1 for
        // any other value, which is out of range for the array lookup below.
        int listId = listPreference.findIndexOfValue((String) newValue);
        DebugLog.debugWithTag("config", "listId = " + listId);

        CharSequence[] listEntries = listPreference.getEntries();
        this.preference.setSummary(listEntries[listId]);
        DebugLog.debugWithTag("config", "listId = " + listId);
        DebugLog.debugWithTag("config", "entries = " + listEntries[listId]);
        // Returning true lets the preference store the new value.
        return true;
    }
}
