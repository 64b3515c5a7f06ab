/*
 * Updates the snooze list preference's summary to the label of the newly chosen entry when the
 * value changes, so the shown text follows the choice; returning true lets the value be saved.
 */
package jp.co.rennetix.seastoryalarm;

import android.preference.ListPreference;
import android.preference.Preference;

import jp.co.rennetix.log.DebugLog;

class SnoozeListSummaryListener implements Preference.OnPreferenceChangeListener {
    final Config config;
    private final ListPreference preference;

    SnoozeListSummaryListener( Config config , ListPreference preference ) {
        this.config = config;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange( Preference prefs , Object newValue ) {

        DebugLog.debug( "pre_key_snooze" );
        String value = (String) newValue;

        // The chosen value's position in the value list is also its label's position in
        // getEntries, which supplies the summary text.
        int index = preference.findIndexOfValue( value );
        DebugLog.debugWithTag( "config" , "listId = " + index );

        CharSequence[] entries = preference.getEntries();
        preference.setSummary( entries[ index ] );
        DebugLog.debugWithTag( "config" , "listId = " + index );
        DebugLog.debugWithTag( "config" , "entries = " + entries[ index ] );
        return true;
    }
}
