/*
 * Builds the app's main settings screen from the root preference XML and keeps parts of it in step
 * with device state. On creation it fills in the version summary and prepares the theme list,
 * dropping the theme option the running Android release can't use. It also wires a footer icon so
 * that three quick taps swap in the debug screen. While resumed it listens to the default shared
 * preferences, so a theme change refreshes the summary and reapplies the theme, and each resume
 * re-checks location and activity permissions to show, explain or hide the permission items.
 */
package com.galmevex.ping4alerts.preferences;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.dialogs.SampleAlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The countdown is started only by the first tap and is not restarted by later ones, so all
     * three taps must land within 800 ms of the first.
     */
    private static final long TAP_MAX_DELAY = 800; // 800 milliseconds between consecutive taps to trigger 'debug' mode
    public static final int THEME_SYSTEM = -1;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    public static final int THEME_BATTERY = 3;
    private final Logger log = LoggerFactory.getLogger(PreferencesFragment.class);
    /**
     * Taps counted toward the debug gesture; TapCounter.onFinish sets it back to zero when the
     * window runs out.
     */
    private int _lastTapCount = 0;

    /**
     * Opens the system app details screen for this package so the user can change permissions
     * there, and returns true so a click listener that returns this result reports the click as
     * handled. If the activity is gone, the intent is sent without a package URI.
     */
    private boolean openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        if (getActivity() != null) {
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
        } else {
            log.warn("Activity is null in openSettings in PreferencesFragment");
        }
        startActivity(intent);
        return true;
    }

    /**
     * Returns a copy one element shorter with the item at index dropped; once i reaches index, j
     * runs one ahead of i. Example: [A,B,C] with index 1 gives A at i=0, then at i=1 j jumps to 2
     * and takes C, so the result is [A,C]. The caller must pass a valid index into a non-empty
     * array.
     */
    private CharSequence[] removeAtIndex(CharSequence[] list, int index) {
        CharSequence[] newArray = new CharSequence[list.length-1];
        for (int i=0, j=0; i<newArray.length; i++, j++) {
            if (i == index) j++;
            newArray[i] = list[j];
        }
        return newArray;
    }

    /**
     * Android 9 (P) and later can follow the system dark setting.
     */
    public static boolean supportsSystemDarkTheme() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Fits the theme ListPreference to the running platform, then sets its summary and reapplies
     * the theme. On P and later the battery-saver option is removed and a stored battery-saver
     * choice becomes system; below P the system option is removed and a stored system choice
     * becomes battery saver.
     */
    private void setThemeSummary(SharedPreferences sharedPreferences, String key) {
        ListPreference themePref = findPreference(key);
        if (themePref != null) {
            int dontIncludeSetting;
            if (supportsSystemDarkTheme()) {
                dontIncludeSetting = THEME_BATTERY;
                themePref.setDefaultValue(THEME_SYSTEM);
                int curSel = Integer.parseInt(themePref.getValue());
                if (curSel == THEME_BATTERY) themePref.setValue(Integer.toString(THEME_SYSTEM));
            } else {
                dontIncludeSetting = THEME_SYSTEM;
                themePref.setDefaultValue(THEME_BATTERY);
                int curSel = Integer.parseInt(themePref.getValue());
                if (curSel == THEME_SYSTEM) themePref.setValue(Integer.toString(THEME_BATTERY));
            }
            // Returns -1 when an earlier call already removed the option, which skips the trim;
            // entries and entry values are cut at the same index so each label stays paired with
            // its value.
            int indexToRemove = themePref.findIndexOfValue(Integer.toString(dontIncludeSetting));
            if (indexToRemove >= 0) {
                CharSequence[] entriesCopy = removeAtIndex(themePref.getEntries(), indexToRemove);
                CharSequence[] entryValuesCopy = removeAtIndex(themePref.getEntryValues(), indexToRemove);
                themePref.setEntries(entriesCopy);
                themePref.setEntryValues(entryValuesCopy);
            }
            // Reads the stored value, or the resource default if none is stored; any value outside
            // the three known cases is shown with the system label.
            String curSumm = sharedPreferences.getString(key, getString(R.string.theme_default_value));
            String themeText;
            switch (Integer.parseInt(curSumm)) {
                case THEME_LIGHT:
                    themeText = getString(R.string.theme_light);
                    break;
                case THEME_DARK:
                    themeText = getString(R.string.theme_dark);
                    break;
                case THEME_BATTERY:
                    themeText = getString(R.string.theme_battery_saver);
                    break;
                default:
                    themeText = getString(R.string.theme_system);
                    break;
            }
            themePref.setSummary(themeText);
        } else {
            log.error("themePref is null in setThemeSummary in PreferencesFragment.");
        }
        // Runs even when the theme preference is missing, so the theme is still reapplied.
        MainActivity.loadTheme(getContext());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        Activity activity = getActivity();
        if (activity != null) {
            Preference preference_version = findPreference("version_preference");
            if (preference_version != null) {
                String versionName = "N/A";
                String versionCode = "N/A";
                String prefix = getResources().getString(R.string.app_name);
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    versionName = packageInfo.versionName;
                    versionCode = Integer.toString(packageInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    log.error("Error trying to get versionName and versionCode", e);
                }
                // Example: app name "App", versionName "2.1" and versionCode 45 give "App
                // (2.1.45)"; if the package lookup fails, both parts stay "N/A".
                String version = String.format("%s (%s.%s)", prefix, versionName, versionCode);
                preference_version.setSummary(version);

                // The theme list is only prepared here when the version preference was found.
                if (getContext() != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                    String theme_key = getString(R.string.theme_key);
                    setThemeSummary(sharedPreferences, theme_key);
                } else {
                    log.error("Context is null in onCreatePreferences in PreferencesFragment");
                }
            } else {
                // Unable to find the preference
                log.error("Unable to find the version preference. Did preferences fail to load?");
            }

            Preference preference_icon = findPreference("footer_icon_preference");
            if (preference_icon != null) {
                // Each tap raises the count, and the first tap of a sequence also starts the
                // countdown. When the third tap arrives before the countdown ends, the container's
                // contents are replaced with the debug fragment.
                preference_icon.setOnPreferenceClickListener(preference -> {
                    if (_lastTapCount == 0) {
                        _tapCounter.resetCounter();
                    }

                    _lastTapCount++;
                    if (_lastTapCount >= 3) { // 3 consecutive taps
                        Fragment debugFragment = new ShowDebugPreferencesFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.container, debugFragment);
                            fragmentTransaction.commit();
                        } else {
                            log.error("fragmentManager is null in onCreatePreferences in PreferencesFragment");
                        }
                    }
                    return true;
                });
            } else {
                // Unable to find the preference
                log.error("Unable to find the version preference. Did preferences fail to load?");
            }
        } else {
            log.error("Activity null in onCreatePreferences in PreferencesFragment");
        }
    }

    /**
     * One timer is reused for every tap sequence, since start() restarts it. The tick interval
     * equals the total duration, so only onFinish matters.
     */
    private PreferencesFragment.TapCounter _tapCounter = new PreferencesFragment.TapCounter(TAP_MAX_DELAY, TAP_MAX_DELAY);
    class TapCounter extends CountDownTimer {
        TapCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override public void onTick(long millisUntilFinished) { } // Not useful
        @Override
        public void onFinish() {
            if (_lastTapCount > 0) {
                _lastTapCount = 0; // Reset the tap count because a second tap within the required delay has not been made
            }
        }

        void resetCounter() { start(); }
    }

    /**
     * A SampleAlertPreference opens a SampleAlertDialog built from the preference's key, with this
     * fragment set as its target. Any other dialog preference goes through the default handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof SampleAlertPreference) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                SampleAlertDialog dialogFragment = SampleAlertDialog.newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(fragmentManager, null);
            } else  {
                log.error("Fragment manager is null in PreferencesFragment");
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so theme callbacks only arrive while the
        // fragment is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Context ctx = getContext();
        if (ctx == null) {
            log.error("Context is null in onResume in PreferencesFragment");
            return;
        }

        // Recomputed on every resume, so permissions changed in system settings show up on return.
        Preference locationPreference = findPreference(getString(R.string.location_disabled_preference));
        if (locationPreference != null) {
            // When requiresActivityAndBackgroundLocPerms is false, the short-circuit makes
            // backgroundEnabled and activityEnabled false, so fine location alone decides.
            boolean backgroundEnabled = ((MainActivity.requiresActivityAndBackgroundLocPerms) && (ContextCompat.checkSelfPermission(ctx, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
            boolean locationEnabled = (ContextCompat.checkSelfPermission(ctx, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean activityEnabled = ((MainActivity.requiresActivityAndBackgroundLocPerms) && (ContextCompat.checkSelfPermission(ctx, ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED));

            // If location is fully granted and activity permissions (where required) are granted, the permission category is no longer needed
            if ( !( (((!MainActivity.requiresActivityAndBackgroundLocPerms) && (locationEnabled)) || (backgroundEnabled)) && ((!MainActivity.requiresActivityAndBackgroundLocPerms) || (activityEnabled)) ) ) {
                // Location is already sufficient here, so the outer test failed only because
                // activity recognition is required and not granted; just the location item is
                // hidden.
                if( ((!MainActivity.requiresActivityAndBackgroundLocPerms) && (locationEnabled)) || (backgroundEnabled) ) {
                    locationPreference.setShouldDisableView(true);
                    locationPreference.setEnabled(false);
                    locationPreference.setSummary("Location permissions are currently granted");
                    locationPreference.setVisible(false);
                } else {
                    // Neither are on so this gives the user the ability to make a choice
                    String appName = getString(R.string.app_name);
                    // Example: if background access is required and fine location is granted but
                    // background is not, the foreground-only message is shown; if fine location is
                    // denied, the disabled message is shown instead.
                    if (MainActivity.requiresActivityAndBackgroundLocPerms && locationEnabled) {
                        locationPreference.setSummary("Location permissions are only enabled when " + appName + " is open. " + appName + " will not be able to give alerts based on your location when the app is not open.");
                    } else {
                        locationPreference.setSummary("Location permissions are currently disabled. " + appName + " will only be able to give alerts based on watch locations.");
                    }
                    locationPreference.setEnabled(true);
                    locationPreference.setShouldDisableView(false);
                    locationPreference.setOnPreferenceClickListener(preference -> openAppSettings());
                    locationPreference.setVisible(true);
                }
                // The activity item is shown with a settings link only while activity recognition
                // is not granted.
                if (MainActivity.requiresActivityAndBackgroundLocPerms) {
                    Preference activityPreference = findPreference(getString(R.string.activity_disabled_preference));
                    if (activityPreference != null) {
                        // Show the activity permission item only if activity permissions are disabled
                        if (activityEnabled) {
                            activityPreference.setVisible(false);
                        } else {
                            activityPreference.setVisible(true);
                            activityPreference.setShouldDisableView(false);
                            activityPreference.setEnabled(true);
                            activityPreference.setSummary("Physical activity permissions are currently disabled. To maintain accuracy, battery life will be impacted.");
                            activityPreference.setOnPreferenceClickListener(preference -> openAppSettings());
                        }
                    }
                }
            } else {
                // Location and, where required, activity recognition are both granted, so the
                // whole permission category is hidden.
                Preference permissionCategory = findPreference("permission_category");
                if (permissionCategory != null) {
                    permissionCategory.setVisible(false);
                }
            }
        } else {
            // Unable to find the preference
            log.error("Unable to find the location preference. Did preferences fail to load?");
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is matched case-insensitively against the theme key, and other keys are ignored.
        if (key.equalsIgnoreCase(getString(R.string.theme_key))) {
            setThemeSummary(sharedPreferences, key);
        }
    }
}
