/*
 * Shows the label of a newly picked list entry as the preference's summary, so the screen shows
 * the choice at once; returning true lets the new value be stored.
 */
package jp.co.rennetix.seastoryalarm;

import android.preference.ListPreference;
import android.preference.Preference;

import jp.co.rennetix.log.DebugLog;

class ListPreferenceSummaryListener implements Preference.OnPreferenceChangeListener {
    final Config config;
    private final ListPreference preference;

    ListPreferenceSummaryListener( Config config , ListPreference preference ) {
        this.config = config;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange( Preference prefs , Object newValue ) {

        DebugLog.debug( "pre_key_auto" );
        String value = (String) newValue;
        // findIndexOfValue maps the chosen value to its position, and the label at that position
        // in getEntries becomes the summary; a value at position 2 shows entry 2.
        int index = preference.findIndexOfValue( value );

        DebugLog.debugWithTag( "config" , "listId = " + index );
        CharSequence[] entries = preference.getEntries();

        preference.setSummary( entries[ index ] );

        DebugLog.debugWithTag( "config" , "listId = " + index );
        DebugLog.debugWithTag( "config" , "entries = " + entries[ index ] );
        return true;
    }
}
