/*
 * Copies the text of a changed value into the summary of a given preference, which need not be the
 * one that changed; returning true lets the new value be stored.
 */
package jp.co.rennetix.seastoryalarm;

import android.preference.Preference;

class SummaryUpdateListener implements Preference.OnPreferenceChangeListener {

    final Config config;
    private final Preference summaryPreference;

    SummaryUpdateListener( Config config , Preference summaryPreference ) {
        this.config = config;
        this.summaryPreference = summaryPreference;
    }

    @Override
    public boolean onPreferenceChange( Preference prefs , Object newValue ) {
        String message = newValue.toString();
        // Summaryを変更されたテキストに設定する
        summaryPreference.setSummary( message );
        return true;
    }
}
