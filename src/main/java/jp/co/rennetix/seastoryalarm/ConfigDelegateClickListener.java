/*
 * Forwards a preference click to Config.openCharSelect and returns its result as the handled flag.
 */
package jp.co.rennetix.seastoryalarm;

import android.preference.Preference;

class ConfigDelegateClickListener implements Preference.OnPreferenceClickListener {

    final Config config;

    ConfigDelegateClickListener(Config config) {
        this.config = config;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return config.openCharSelect(preference);
    }
}
