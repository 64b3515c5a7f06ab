/*
 * Click listener that only logs the click and returns true to report it as handled.
 */
package jp.co.rennetix.seastoryalarm;

import android.preference.Preference;

import jp.co.rennetix.log.DebugLog;

class ConfigTimeClickListener implements Preference.OnPreferenceClickListener {

    final Config config;

    ConfigTimeClickListener(Config config) {
        this.config = config;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DebugLog.debugWithTag("config", "onPreferenceClick pre_key_time");
        return true;
    }
}
