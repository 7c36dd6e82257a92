/*
 * Shows one alert type's sound and notification settings as a preference row, loads them from
 * shared preferences or from XML defaults, and pushes changes to the server. Each constructor runs
 * init, which calls getSettings to fill nws_settings and turns the setting back on (and sends it)
 * when canBeDisabled says it cannot be off. init then picks a click listener and sets the summary
 * and enabled state. On devices with notification channels, a click goes through
 * OpenSettingsListener to openSettings and the system channel screen; otherwise it goes to a
 * SoundSettingsDialog. sendSettings PUTs the setting as JSON and, on success, stores it locally
 * and refreshes the given preference's summary, enabled state and nws_settings.
 */
package com.galmevex.ping4alerts.preferences;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.P4D.uxActivity.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.dialogs.SoundSettingsDialog;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;
import com.galmevex.ping4alerts.utils.ResourceUtils;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses can override canBeDisabled to show the toggle and to let a disabled setting stay
 * disabled through init; this class returns false.
 */
public class SoundPickerPreference extends Preference {

    private final static Logger log = LoggerFactory.getLogger(SoundPickerPreference.class);
    /**
     * Receives the row's clicks from onClick; init installs either an OpenSettingsListener or the
     * SoundSettingsDialog as the implementation.
     */
    public interface ExternalListener
    {
        void onPreferenceClick();
    }
    ExternalListener mExternalListener;
    /**
     * Created only when notification channels are unsupported; onSaveInstanceState checks it to
     * decide whether to wrap the saved state.
     */
    protected SoundSettingsDialog mDialog;
    /**
     * The setting this row shows. getSettings sets it during init, sendSettings replaces it after
     * a successful PUT, and OpenSettingsListener reads it at click time.
     */
    protected NWSAlertSetting nws_settings;
    protected SharedPreferences sharedPreferences;


    /**
     * Each constructor calls init right after super, so the setting is loaded and the summary
     * built before the row is first bound.
     */
    public SoundPickerPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SoundPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Open the Notification channel settings screen
     * @param context app context
     * @param channel_id optional: The notification channel to be viewed, or null for app's overall settings
     */
    public static void openSettings(Context context, String channel_id) {
        log.info("Opening notification settings for notification ID " + channel_id + " (null: " + (channel_id == null) + ")");
        Intent intent = new Intent();

        // On O and later, a channel id opens that channel's screen and a null id opens the app's
        // notification screen. On P and later, NEW_TASK is also added so the call works from a
        // non-activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (channel_id != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel_id);
            }
            else
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

    /**
     * Nothing is sent without a mobile id: registration is restarted and a toast says the settings
     * were not applied. setting may be null, as ToggleQuietTimePreference passes for quiet hours;
     * an AlertPreference is built from it either way.
     */
    public static void sendSettings(final Context context, final NWSAlertSetting setting, final SoundPickerPreference preference)
    {
        String mobile_id = Globals.getMobileId(context.getApplicationContext());

        if ((mobile_id != null) && (mobile_id.length() > 0)) {
            final String url = String.format("https://%s/api/v2/mobile_registrations/%s/alert_preferences",
                    Globals.getHost(context),  mobile_id);

            try {
                // Only @Expose fields are serialized. The string is then parsed into a JSONObject
                // because JsonObjectRequest takes its body in that form.
                GsonBuilder builder = new GsonBuilder();
                builder.excludeFieldsWithoutExposeAnnotation();
                final Gson gson = builder.create();
                final String json = gson.toJson(new AlertPreference(Globals.getMobileId(context), setting));
                final JSONObject jsonObj = new JSONObject(json);
                log.info(String.format("Volley applying settings: %s %s", url, jsonObj));

                // PUT the settings to the server.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The settings were successfully received by the server

                                if(setting != null) {
                                    // Put the alert into the alert shared pref
                                    PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext()).edit().putString(setting.getType().getPreferenceName(), gson.toJson(setting)).apply();
                                    // On success, the setting is saved under its type's preference
                                    // name with the expose-only Gson. When a preference is given,
                                    // its summary is rebuilt from the new setting and its cached
                                    // setting is replaced.
                                    if (preference != null) {
                                        preference.setSummary(preference.buildSummary(context, setting));
                                        preference.nws_settings = setting;
                                    }
                                }

                                // The row's enabled state follows whatever the server accepted.
                                if(setting != null && preference != null) {
                                    preference.setEnabled(setting.isEnabled());
                                }
                                Toast.makeText(context, "Settings have been updated.", Toast.LENGTH_SHORT).show();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null setting is logged as the quiet hours request.
                        log.error("Error updating the " + ((setting == null) ? "quiet hours" : setting.getType()) + " settings." + "[" + error.getMessage() + "]");
                        Toast.makeText(context, "Error updating settings..", Toast.LENGTH_SHORT).show();
                    }
                });

                // Add the request to the RequestQueue.
                GlobalState.getInstance().addToRequestQueue(request);
            } catch (Exception e) {
                // If building the JSON or the request throws, the error is logged and nothing is
                // queued; the user sees no toast in this case.
                log.error("Failed to sendData", e);
            }
        }
        else {
            // We lost our mobile id, try to reconnect
            ServerRegistrationService.init(context.getApplicationContext());
            Toast.makeText(context.getApplicationContext(),
                    "Settings not applied.  Reconnecting to server...", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Three cases: disabled, channels supported, and the legacy text. Legacy example: a sound
     * matching key Chime, repeat 3, vibration interval 2, vibration on with 4 bursts gives "Chime
     * - Repeat 3 - Interval 2 -  Vibrate  - Burst 4".
     */
    public String buildSummary(Context context, NWSAlertSetting setting)
    {
        // Calculate the summary text for this sound setting
        String summary;
        if(setting.isEnabled()) {
            // Get the importance level for this notification channel
            if (NotificationUtils.supportsNotificationChannels())
            {
                // With no type there is no channel id to look up, so an empty summary is returned.
                if(setting.getType() == null) {
                    log.warn("Summary requested for alert setting that is missing a type.");
                    return "";
                }

                NotificationManager mNotificationManager = (NotificationManager) GlobalState.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Importance is read live from the system, so edits the user made in system
                // settings show up the next time the summary is built.
                NotificationChannel channel = mNotificationManager.getNotificationChannel(setting.getType().getNotificationChannelID());

                if(channel != null) {
                    // For example, IMPORTANCE_HIGH gives "Notifications with banners - Tap to
                    // edit".
                    summary = getMessageForImportance(channel.getImportance()) + " - Tap to edit";
                }
                else
                {
                    log.warn("Channel is null in NWSAlertSetting with notification type " + setting.getType());
                    summary = "Tap to edit";
                }
            }
            else
            {
                StringBuilder sbSummary = new StringBuilder();

                // Sound matching compares the map's values case-insensitively and appends the
                // matching key as the display name, taking the first hit in map iteration order. A
                // non-null sound with no match shows Ping (Default); a null sound shows None.
                if (setting.getSound() != null) {
                    boolean match_found = false;
                    Map<String, String> sounds = ResourceUtils.getHashMapResource(GlobalState.getAppContext(),
                            R.xml.sounds);
                    for (Map.Entry<String, String> entry : sounds.entrySet()) {
                        if (entry.getValue().equalsIgnoreCase(setting.getSound())) {
                            // Set sound to name field from resource XML
                            sbSummary.append(entry.getKey());
                            match_found = true;
                            break;
                        }
                    }
                    if (!match_found) {
                        sbSummary.append("Ping (Default)");
                    }
                } else {
                    sbSummary.append("None");
                }

                sbSummary.append(" - ");

                sbSummary.append("Repeat " + setting.getRepeat());

                sbSummary.append(" - ");

                // Without vibration options, an error is logged and the text ends with the
                // separator after the repeat count. When vibration is off, the interval is still
                // shown but the vibrate and burst parts are left out.
                VibrationSetting vibrationSetting = setting.getVibration_options();
                if (vibrationSetting != null) {
                    sbSummary.append("Interval " + vibrationSetting.getRepeat_interval());
                    sbSummary.append(" - ");
                    if (vibrationSetting.isEnabled()) {
                        sbSummary.append(" Vibrate ");
                        sbSummary.append(" - Burst " + vibrationSetting.getBursts());
                    }
                }
                else {
                    log.error("Vibration null in buildSummary()");
                }
                summary = sbSummary.toString();
            }
        }
        else {
            // Setting is disabled, mark the preference title
            summary = context.getString(R.string.alerts_disabled_message);
            // The disabled message gets an extra string appended when a resource named after the
            // server key plus _summary exists. getIdentifier returns 0 when no such resource
            // exists, and the plain message is kept.
            if (setting.getType() != null) {
                int resId = context.getResources().getIdentifier(setting.getType().getServerKey()+"_summary", "string", context.getPackageName());
                if (resId != 0) {
                    String resMessage = context.getResources().getString(resId);
                    summary = summary + " " + resMessage;
                }
            }
        }

        return summary;

    }

    public NWSAlertSetting getCurrentSettings()
    {
        return nws_settings;
    }

    /**
     * Reads the JSON stored under the lowercased key. When that value is empty or absent, it
     * builds defaults from the styleable attributes and stores them, so the next load takes the
     * first branch. After parsing stored JSON, the type is set from the key.
     */
    protected NWSAlertSetting getSettings(Context context, AttributeSet attrs)
    {
        if (sharedPreferences == null) {
            // Get shared prefs
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Determine if there are saved settings for this preference
        String storedSettings = sharedPreferences.getString(getKey().toLowerCase(), "");
        log.info("Getting preferences for key " + getKey() + ": " + storedSettings);

        // Try to read the settings from the stored preference
        if(storedSettings.length() > 0) {
            nws_settings = new Gson().fromJson(storedSettings, NWSAlertSetting.class);
            nws_settings.setType(Globals.getAlertType(getKey().toLowerCase()));
        }
        else {
            // There is no data stored in the preferences - use the default values from the XML
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SoundSettingsPreference);
            // Styleable indices are read by position: 3 type, 0 enabled (default true), 2 sound, 1
            // repeat (default 1), 5 vibrate (default true), 6 bursts (default 1), 4 interval
            // (default 1). recycle must come after the last read.
            Globals.AlertType type = Globals.getAlertType(typedArray.getString(3));
            boolean enabled = typedArray.getBoolean(0, true);
            String sound = typedArray.getString(2);
            int repeat = typedArray.getInt(1, 1);
            boolean vibrate = typedArray.getBoolean(5, true);
            int vibration_burst = typedArray.getInt(6, 1);
            int vibration_interval = typedArray.getInt(4, 1);
            typedArray.recycle();

            VibrationSetting v = new VibrationSetting(vibrate, vibration_interval, vibration_burst);
            nws_settings = new NWSAlertSetting(type, enabled, sound, v, repeat);

            // Save the settings to the preference
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            final Gson gson = builder.create();

            // The defaults are written with the expose-only Gson, the same form that sendSettings
            // stores after a successful PUT.
            sharedPreferences.edit().putString(getKey().toLowerCase(), gson.toJson(nws_settings)).apply();
        }
        return nws_settings;
    }

    /**
     * The order matters: settings must be loaded before the enabled fix, and that fix must come
     * before the summary and enabled state are set, so the row reflects the corrected value.
     */
    protected void init(Context context, AttributeSet attrs) {

        setWidgetLayoutResource(R.layout.toggle_preference_layout);

        // Get shared prefs
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Get the settings for this preference (either reading them from storage or falling
        // back to defaults from the XML
        nws_settings = getSettings(context, attrs);

        // Enable preferences that are marked disabled but cannot be disabled
        if(!nws_settings.isEnabled() && !canBeDisabled())
        {
            // canBeDisabled is false in this class, so any stored disabled setting is switched on
            // and sent during construction. It is written to preferences only if the PUT succeeds.
            nws_settings.setEnabled(true);
            sendSettings(context, nws_settings, this);
        }

        // Create the dialog
        if (NotificationUtils.supportsNotificationChannels()) {
            // With channels there is no in-app dialog; a click opens system settings for this
            // type's channel.
            this.setExternalListener(new OpenSettingsListener(getContext()));
        } else {
            mDialog = new SoundSettingsDialog(context, this);
            this.setExternalListener(mDialog);
        }

        setSummary(buildSummary(context, nws_settings));

        // Make the alert enabled/disabled state match the widget's knowledge.
        setEnabled(nws_settings.isEnabled());

    }

    /**
     * The switch from toggle_preference_layout is visible and usable only when canBeDisabled is
     * true, so it is hidden for this class.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        SwitchCompat toggle = (SwitchCompat) holder.findViewById(R.id.toggle_togglebutton);
        toggle.setEnabled(canBeDisabled());
        toggle.setVisibility(canBeDisabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * With no listener set, a click does nothing.
     */
    @Override
    protected void onClick() {
        // Notify the external listener
        if(mExternalListener != null)
            mExternalListener.onPreferenceClick();
    }

    /**
     * Left empty because the value comes from getSettings in init, not from the framework's
     * persisted value.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // State is wrapped only while the legacy dialog is showing; restoring just unwraps the
        // superclass state.
        if (state == null || !(state instanceof SoundPickerPreference.SavedState)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SoundPickerPreference.SavedState myState = (SoundPickerPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (mDialog != null && mDialog.isShowing()) {
            return new SoundPickerPreference.SavedState(superState);
        }

        return superState;
    }

    public void setExternalListener(ExternalListener listener)
    {
        mExternalListener = listener;
    }

    /**
     * Parcels the superclass state followed by a Bundle; the read in the Parcel constructor must
     * keep the same order as writeToParcel.
     */
    private static class SavedState extends BaseSavedState {
        Bundle dialogBundle;

        public SavedState(Parcel source) {
            super(source);
            dialogBundle = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBundle(dialogBundle);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SoundPickerPreference.SavedState> CREATOR =
                new Creator<SoundPickerPreference.SavedState>() {
                    public SoundPickerPreference.SavedState createFromParcel(Parcel in) {
                        return new SoundPickerPreference.SavedState(in);
                    }

                    public SoundPickerPreference.SavedState[] newArray(int size) {
                        return new SoundPickerPreference.SavedState[size];
                    }
                };
    }

    public boolean canBeDisabled(){
        return false;
    }

    /**
     * Reads nws_settings when clicked, so it sees replacements made by sendSettings. A disabled
     * setting shows a toast instead of opening settings.
     */
    public class OpenSettingsListener implements ExternalListener {

        private Context context;

        public OpenSettingsListener(Context context){

            this.context = context;
        }
        @Override
        public void onPreferenceClick(){

            if(nws_settings.isEnabled()){

                if(nws_settings.getType() == null){

                    log.error("Settings type null in SoundPickerPreference");
                }
                else
                    SoundPickerPreference.openSettings(this.context, nws_settings.getType().getNotificationChannelID());

            }
            else {

                Toast.makeText(context, context.getString(R.string.enable_setting_toast), Toast.LENGTH_SHORT).show();
            }
        }

    }

    // Describe the importance level of a notification channel
    protected String getMessageForImportance(int importance)
    {
        String uiMsg;

        // Turns a channel importance into a label; IMPORTANCE_UNSPECIFIED and any value not listed
        // give Unknown status.
        switch (importance) {
            case NotificationManager.IMPORTANCE_MAX:
                uiMsg = "High priority notifications";
                break;
            case NotificationManager.IMPORTANCE_HIGH:
                uiMsg = "Notifications with banners";
                break;
            case NotificationManager.IMPORTANCE_DEFAULT:
                uiMsg = "Notifications without banners";
                break;
            case NotificationManager.IMPORTANCE_LOW:
                uiMsg = "Silent notifications";
                break;
            case NotificationManager.IMPORTANCE_MIN:
                uiMsg = "Silent minimized notifications";
                break;
            case NotificationManager.IMPORTANCE_NONE:
                uiMsg = "Notifications disabled";
                break;

            case NotificationManager.IMPORTANCE_UNSPECIFIED:
            default:
                uiMsg = "Unknown status";
                break;
        }

        return uiMsg;
    }
}
