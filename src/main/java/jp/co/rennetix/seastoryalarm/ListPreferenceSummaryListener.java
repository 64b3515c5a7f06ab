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

        DebugLog.debug( "pre_key_snooze" );
        // Same steps as SnoozeListSummaryListener: map the stored value to its index, then show
        // the matching entry label as the summary.
        ListPreference listPreference = preference;
        String listId = (String) newValue;
        int lId = listPreference.findIndexOfValue( listId );

        DebugLog.debugWithTag( "config" , "listId = " + lId );
        CharSequence[] entries = listPreference.getEntries();

        // An index of -1 (value not in the list) throws here.
        preference.setSummary( entries[ lId ] );

        DebugLog.debugWithTag( "config" , "listId = " + lId );
        DebugLog.debugWithTag( "config" , "entries = " + entries[ lId ] );
        return true;
    }
}
