/*
 * Alert settings screen built from the alert_preferences XML. On create it removes the weather
 * category when weather notifications are not shown and sets the expired-alerts summary. While
 * resumed it listens for shared preference changes and rewrites that summary whenever the
 * expired-alerts key changes. On each resume, if notification channels are supported, sound
 * pickers inside categories get their summaries rebuilt. The listener is added in onResume and
 * removed in onPause, so it only reacts while the screen is in the foreground.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Logger log = LoggerFactory.getLogger(AlertPreferencesFragment.class);

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the listener is not left attached after the
        // fragment leaves the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (NotificationUtils.supportsNotificationChannels()) {
            PreferenceScreen screen = getPreferenceScreen();
            if (screen != null) {
                int preferenceCount = screen.getPreferenceCount();
                // Only preferences directly inside a top-level category are scanned. Sound pickers
                // placed straight on the screen or in nested categories are not refreshed.
                for (int index = 0; index < preferenceCount; index++) {
                    Preference preference = screen.getPreference(index);
                    if (preference instanceof PreferenceCategory) {
                        PreferenceCategory category = (PreferenceCategory) preference;
                        int categoryCount = category.getPreferenceCount();
                        for (int catIndex = 0; catIndex < categoryCount; catIndex++) {
                            Preference categoryPreference = category.getPreference(catIndex);
                            if (categoryPreference instanceof SoundPickerPreference) {
                                SoundPickerPreference soundPreference = (SoundPickerPreference) categoryPreference;
                                // Rebuilt on every resume from the preference's own nws_settings
                                // value.
                                categoryPreference.setSummary(soundPreference.buildSummary(getContext(), soundPreference.nws_settings));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.alert_preferences, rootKey);
        // Removing the category takes it and every preference in it off the screen.
        if (!NotificationUtils.showsWeatherNotifications()) {
            PreferenceCategory weatherCategory = (PreferenceCategory) findPreference("weather_category");
            if (weatherCategory != null) {
                PreferenceScreen ps = getPreferenceScreen();
                ps.removePreference(weatherCategory);
            }
        }

        //set summary for expired setting
        if (getContext() != null) {
            // Reads the default shared preferences here, while the change listener uses the
            // preference manager's preferences. The two match only when the manager uses the
            // default file.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            setExpiredSummary(sharedPreferences, getString(R.string.expired_alerts_key));
        } else {
            log.warn("Context is null in onCreatePreferences in AlertPreferencesFragment");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase(getString(R.string.expired_alerts_key))) {

            setExpiredSummary(sharedPreferences, key);

        }
    }

    private void setExpiredSummary(SharedPreferences sharedPref, String key) {
        // The key must name a preference on this screen; otherwise only an error is logged and no
        // summary is set.
        Preference expiredAlertsPref = findPreference(key);
        if (expiredAlertsPref != null) {
            // Falls back to the default-value string when unset, then parses it as an integer; a
            // non-numeric stored value makes parseInt throw NumberFormatException.
            String expiredSetting = sharedPref.getString(key, getString(R.string.expired_alerts_default_value));
            int expiredSettingValue = Integer.parseInt(expiredSetting);
            String settingKey = getString(R.string.expired_alerts_default_key);

            // Maps a day count to a label string: e.g. a stored "14" becomes the two-weeks label,
            // giving "Delete expired alerts after " plus that label. Any value other than 1, 14,
            // 21 or 30 keeps the default label.
            switch (expiredSettingValue) {
                case 1:
                    settingKey = getString(R.string.expired_alerts_one_day_setting_key);
                    break;
                case 14:
                    settingKey = getString(R.string.expired_alerts_two_weeks_setting_key);
                    break;
                case 21:
                    settingKey = getString(R.string.expired_alerts_three_weeks_setting_key);
                    break;
                case 30:
                    settingKey = getString(R.string.expired_alerts_one_month_setting_key);
                    break;

            }

            expiredAlertsPref.setSummary("Delete expired alerts after " + settingKey);

        } else {
            log.error("expiredAlertsPref is null in setExpiredSummary in AlertPreferencesFragment.");

        }
    }
}
