/*
 * Checkbox preference that registers itself with the default shared preferences in every
 * constructor. When the enable_debug_settings key changes and the host from Globals differs from
 * currentServer, it clears the stored mobile id and restarts server registration. If the two
 * match, it only logs.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorCheckBoxPreference extends CheckBoxPreference implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger log = LoggerFactory.getLogger(MonitorCheckBoxPreference.class);
    /**
     * Static and public, so all instances share it and outside code may change it; nothing in this
     * class assigns it after its initial value.
     */
    public static String currentServer = "not-any-particular-server";

    public MonitorCheckBoxPreference(Context context) {
        super(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public MonitorCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);

    }

    public MonitorCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase("enable_debug_settings")) {

            // Compared ignoring case against the host Globals returns for the application context
            // at the moment of the change.
            if (!currentServer.equalsIgnoreCase(Globals.getHost(GlobalState.getAppContext()))) {
                // Clearing first means registration starts with no stored mobile id.
                Globals.clearMobileId(GlobalState.getAppContext());
                ServerRegistrationService.init(getContext(), true);
            } else {
                log.info(String.format("Currently connected to %s no need to connect again.", currentServer));
            }
        }
    }
}
