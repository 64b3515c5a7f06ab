package jp.co.rennetix.seastoryalarm;

import android.preference.Preference;

import jp.co.rennetix.log.DebugLog;

/**
 * Reads the saved time again instead of newValue. The time preference persists before it notifies,
 * so this is the chosen time.
 */
class ConfigTimeChangeListener implements Preference.OnPreferenceChangeListener {

    final Config config;
    private final Preference customChange;

    ConfigTimeChangeListener(Config config, Preference customChange) {
        this.config = config;
        this.customChange = customChange;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        DebugLog.debugWithTag("config", "pre_key_time");
        int time = AlarmScheduler.getSavedTime();

        customChange.setSummary(TimePickerPreference.formatTime(time));
        return true;
    }
}
