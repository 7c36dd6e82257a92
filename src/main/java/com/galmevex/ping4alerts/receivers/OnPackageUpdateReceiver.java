/*
 * On each broadcast it receives, it restarts activity recognition, the location sync service and
 * the scheduled sync job, but only if fine or coarse location permission is granted. Then, with or
 * without that permission, it may post a one-time notice about quiet hours. The notice depends on
 * two stored flags and on quietHoursDeprecated(). It is recorded as handled so later broadcasts
 * skip it.
 */
package com.galmevex.ping4alerts.receivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.jobs.LocationSyncJob;
import com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference;
import com.galmevex.ping4alerts.service.ActivityRecognitionIntentService;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPackageUpdateReceiver extends BroadcastReceiver
{
    private static final Logger log = LoggerFactory.getLogger(OnPackageUpdateReceiver.class);

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        log.info("The app has been updated...");

        // Either permission suffices; coarse alone still restarts all three.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED)
        {
            log.info("Starting/restarting all location services...");
            ActivityRecognitionIntentService.initActivityRecognitionService(context);
            LocationSyncService.init(context);
            LocationSyncJob.scheduleJob();
        } else {
            log.info("...but location permissions aren't enabled");
        }

        // Runs even without location permission, so the notice does not wait for it.
        displayUpgradeNotifications(context);
    }

    /*
    Show a notification to the user describing any changes that affect them if they upgraded the app.
     */
    private void displayUpgradeNotifications(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag reads as true, so a device that never stored it is treated as a first run
        // and gets no notice.
        boolean isFirstTime = preferences.getBoolean("com.galmevex.ping4alerts.first_time", true);
        boolean notifiedQuietHours = preferences.getBoolean("com.galmevex.ping4alerts.notified_quiet_hours", false);
        if (ToggleQuietTimePreference.quietHoursDeprecated() && !notifiedQuietHours) {
            if (!isFirstTime) {
                String title = context.getString(R.string.quiet_hours_notification_title);
                String body = context.getString(R.string.quiet_hours_notification_body);
                NotificationUtils.createOtherNotification(context, title, body);
            }
            // Set on first runs too, so a fresh install is never told later; either way the notice
            // is considered done.
            preferences.edit().putBoolean("com.galmevex.ping4alerts.notified_quiet_hours", true).apply();
        }
    }
}
