/*
 * A sound-picker preference row that carries an on/off switch for one alert kind. Each bind looks
 * up the switch and sets it from the inherited nws_settings without firing its listener. Flipping
 * the switch reloads the settings JSON stored in shared preferences under the lowercased key, sets
 * their enabled flag and alert type, and passes them to sendSettings with this preference. It then
 * enables or disables the row to match. Clicking the row only forwards to an external listener.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.P4D.uxActivity.R;
import com.google.gson.Gson;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleSoundPickerPreference extends SoundPickerPreference
{
    private static final Logger log = LoggerFactory.getLogger(ToggleSoundPickerPreference.class);

    /**
     * Holds the switch found by the most recent bind; switches from earlier views are not kept.
     */
    private SwitchCompat toggle;

    public ToggleSoundPickerPreference(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleSoundPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleSoundPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public boolean canBeDisabled()
    {
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder)
    {
        super.onBindViewHolder(viewHolder);

        // The switch is looked up on every bind. Its checked state is restored only when
        // nws_settings is set; otherwise the layout's state stands. The listener of an earlier
        // bind is dropped first, so restoring the state sends nothing.
        toggle = (SwitchCompat)viewHolder.findViewById(R.id.toggle_togglebutton);
        toggle.setOnCheckedChangeListener(null);
        if (nws_settings != null) {
            toggle.setChecked(nws_settings.isEnabled());
        }
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Toast.makeText(getContext(), "Updating settings...", Toast.LENGTH_SHORT).show();
                String action = isChecked ? "Enabling" : "Disabling";
                // With key "Tornado" and the switch turned on, the summary reads "Enabling tornado
                // please wait...".
                setSummary(String.format("%s %s please wait...",
                                         action,
                                         getKey().toLowerCase()));

                // Settings are re-read from shared preferences under the lowercased key, so the
                // stored JSON, when there is one, is the source rather than the earlier nws_settings.
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                String sharedSettingsString = sharedPreferences.getString(getKey().toLowerCase(), "");
                // An empty string means nothing is stored, and the settings from the last bind are
                // changed in place instead.
                if (sharedSettingsString.length() > 0) {
                    nws_settings = new Gson().fromJson(sharedSettingsString, NWSAlertSetting.class);
                }
                nws_settings.setEnabled(isChecked);
                // The alert type is derived from the same lowercased key, so it follows the key
                // rather than the stored JSON.
                nws_settings.setType(Globals.getAlertType(getKey().toLowerCase()));

                sendSettings(GlobalState.getAppContext(), nws_settings, ToggleSoundPickerPreference.this);

                // The row's enabled state follows the switch and is set only after the settings
                // have been handed off.
                setEnabled(isChecked);
            }
        });
    }

    @Override
    protected void onClick()
    {
        // A click does nothing but notify the external listener; with none set, it is ignored.
        if (mExternalListener != null) {
            mExternalListener.onPreferenceClick();
        }
    }

    public interface ExternalListener
    {
        void onPreferenceClick();
    }

    public void setExternalListener(ExternalListener listener)
    {
        // Stores the listener in the inherited field that onClick reads.
        mExternalListener = (SoundPickerPreference.ExternalListener)listener;
    }
}
