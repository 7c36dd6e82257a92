/*
 * Posts the app's Android notifications and manages the sound, volume and vibration around them.
 * initChannels builds one channel per alert type from the saved settings, plus two silent
 * channels, and deletes any others; createNotification then posts an alert on its type's channel.
 * For an alert that overrides mute, or on devices without channels, the class raises stream
 * volumes, starts PlayAlertService and drives the vibrator itself. soundOverride and
 * tempSetCustomVolume share one counter and saved original levels, and resetSoundSetting restores
 * those levels only when the last pending override ends. The static mContext is set by each create
 * method and read later by other helpers, so those methods must run first.
 */
package com.galmevex.ping4alerts.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.P4D.uxActivity.R;
import com.google.gson.Gson;
import com.galmevex.ping4alerts.AlertDetailsActivity;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.preferences.SoundPickerPreference;
import com.galmevex.ping4alerts.service.PlayAlertService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtils {

    /**
     * Channel for general app notifications; initChannels creates it with low importance and no
     * sound, and createOtherNotification posts on it.
     */
    public static final String OTHER_CHANNEL = "other-notification-channel";
    /**
     * Channel for background-task notifications; initChannels creates it with minimum importance
     * and no sound.
     */
    public static final String BACKGROUND_TASK_CHANNEL = "background-task-notification-channel";

    private static final Logger log = LoggerFactory.getLogger(NotificationUtils.class);
    /**
     * Set by each create method and read by createTemporaryNotificationChannel and
     * isDoNotDisturbOn, so those two depend on a create call having run first.
     */
    public static Context mContext;
    /**
     * Shared id for createOtherNotification and createSampleNotification, so each replaces or
     * cancels what the other posted.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * Left null below Android O; it is only passed to channel setSound calls, which run only on O
     * and later.
     */
    private static AudioAttributes audioAttributes = !supportsNotificationChannels() ? null :
            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
    /**
     * How long soundOverride keeps volumes raised before the scheduled resetSoundSetting call.
     */
    private static int SOUND_OVERRIDE_DURATION = 25000; //milliseconds
    /**
     * How long tempSetCustomVolume keeps its levels before the scheduled resetSoundSetting call.
     */
    private static int CUSTOM_SOUND_DURATION = 8000; //ms
    /**
     * Count of volume changes whose reset is still pending; the original levels are saved when it
     * rises from 0 and restored when it falls back to 0.
     */
    private static int numPlayingOverride = 0;
    private static int originalRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * loads this class; it runs the delayed volume resets and channel deletions.
     */
    private static Handler handler = new Handler();
    private static int originalRingerVolume;
    private static int originalMusicVolume;
    private static int originalNotificationVolume;

    /**
     * Copies each bundled sound into the app's media notifications folder and has the media
     * scanner index it. The scan adds the file to the MediaStore, so the sound can be picked for a
     * channel. Does nothing below Android O.
     */
    public static void addSoundsToMedia(Context context) {
        if (!supportsNotificationChannels()) return;
        // Null when no external media dir is mounted and none is non-removable; the else branch
        // then only logs a warning.
        String root = NotificationUtils.getNotificationDir(context);
        if (root != null) {
            String notificationsPath = root + "/" + Environment.DIRECTORY_NOTIFICATIONS;

            try {
                // A failure here is only logged; the copies below then fail and each one logs its
                // own error.
                Files.createDirectories(Paths.get(notificationsPath));
            } catch (IOException e) {
                log.error("IOException while creating directories for the notification sounds", e);
            }

            // Target names take the form "<app name> - <key>.wav"; for example, key "Siren" gives
            // "<app name> - Siren.wav".
            String prefix = context.getString(R.string.app_name) + " - ";

            // Maps each display key to the name of a raw resource; an entry whose name matches no
            // raw resource gets id 0 and is skipped.
            HashMap<String, String> sounds = ResourceUtils.getHashMapResource(context, R.xml.sounds);
            for (Map.Entry<String, String> entry : sounds.entrySet()) {
                @SuppressLint("DiscouragedApi") int soundRes = context.getResources().getIdentifier(entry.getValue(), "raw", context.getPackageName());
                if (soundRes != 0) {
                    Path destinationFile = Paths.get(notificationsPath + "/" + prefix + entry.getKey() + ".wav");
                    // Files that already exist are left alone, so repeated calls do not copy or
                    // rescan them.
                    if (!Files.exists(destinationFile)) {
                        if (copyFromResources(context, soundRes, destinationFile))
                            MediaScannerConnection.scanFile(context, new String[]{destinationFile.toString()}, null, null);
                        else
                            log.error("Failed to copy sound file for " + entry.getValue());
                    }
                }
            }
        } else {
            log.warn("Valid media dir not found. Unable to move the sound files.");
        }
    }

    /**
     * Streams a raw resource into dest in 1 KB chunks; returns true on success and false on any
     * IOException, leaving the logging to the caller.
     */
    private static boolean copyFromResources(Context context, int rawResId, Path dest) {
        InputStream rawResource = null;
        OutputStream out = null;
        try {
            Resources res = context.getResources();
            rawResource = res.openRawResource(rawResId);
            out = new FileOutputStream(dest.toString());
            byte[] buf = new byte[1024];
            int len;
            while ((len = rawResource.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            rawResource.close();
            // Set to null after a successful close so the finally block does not close it a second
            // time.
            rawResource = null;
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (rawResource != null)
                try {
                    rawResource.close();
                } catch (IOException e) {
                    log.error("IOException while closing rawResource in NotificationUtils", e);
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("IOException while closing out in NotificationUtils", e);
                }
        }
    }

    /**
     * Posts one alert under its own id, so later alerts never replace it and removeNotification
     * can cancel it by that id. On Android O and later, without a mute override, the channel's
     * sound plays. Otherwise the sound comes from the alert's custom sound, from the type's
     * channel, or from the type's saved settings. When the alert overrides mute, or on devices
     * without channels outside quiet hours, this method also plays sound or vibrates itself after
     * posting.
     */
    public static void createNotification(Context context, AlertInfo alertInfo) {
        String alertTitle = alertInfo.getTitle();
        String alertMessage = alertInfo.getBody();

        // Must be set before createTemporaryNotificationChannel runs, since that method reads
        // mContext.
        mContext = context;
        Intent resultIntent = new Intent(mContext, AlertDetailsActivity.class);
        resultIntent.putExtra("FromNotification", true);
        resultIntent.putExtra("AlertID", alertInfo.get_id());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(AlertDetailsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The alert id is the request code, so each alert keeps its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(alertInfo.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelID;
        // Channel choice: the alert type's channel, else the public safety channel; an alert with a
        // custom sound and no mute override (O and later only) gets a per-alert channel built from it.
        if (alertInfo.getType() != null && alertInfo.getType().getNotificationChannelID() != null) {
            notificationChannelID = alertInfo.getType().getNotificationChannelID();
        } else {
            notificationChannelID = Globals.AlertType.PUBLIC_SAFETY.getNotificationChannelID();
        }
        if (supportsNotificationChannels() && alertInfo.hasCustomSound() && !alertInfo.isOverride_mute()) {
            notificationChannelID = createTemporaryNotificationChannel(alertInfo, notificationChannelID);
        }

        Uri sound = null;

        // Here the app, not a channel, has to supply the sound; on O and later without an
        // override, sound stays null and the channel's own sound plays.
        if (!supportsNotificationChannels() || alertInfo.isOverride_mute()) {
            if (alertInfo.hasCustomSound()) {
                sound = Uri.parse(alertInfo.getSound());
            } else if (alertInfo.getType() != null) {

                // On O and later, an override alert without a custom sound reuses the sound
                // already set on its channel.
                if (supportsNotificationChannels() && notificationChannelID != null) {
                    sound = mNotificationManager.getNotificationChannel(notificationChannelID).getSound();
                } else {
                    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Settings are stored as JSON under the type's preference name; a missing key
                    // gives an empty string, which Gson turns into null settings.
                    NWSAlertSetting settings = new Gson().fromJson(defaultPreferences.getString(alertInfo.getType().getPreferenceName(), ""), NWSAlertSetting.class);

                    // Default sound used when no settings are saved.
                    String soundName = "sonar";
                    if (settings != null) {
                        soundName = settings.getSound();
                        // tempSetCustomVolume changes the stream levels before the notification is
                        // posted, and schedules their restore for later.
                        if (settings.isCustom_volume() || settings.isBypass_mute()) {
                            tempSetCustomVolume(mContext, settings);
                        }

                    } else {
                        log.warn("Settings is null in createNotification in NotificationUtils");
                    }

                    @SuppressLint("DiscouragedApi") int resource = mContext.getResources().getIdentifier(soundName, "raw", mContext.getPackageName());
                    if (resource != 0) {
                        sound = NotificationUtils.getResource(mContext, resource);
                    }
                }
            }
        }

        // When the device is in quiet hours, no sound is attached, whichever branch picked it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalState.getAppContext(), notificationChannelID)
                .setSmallIcon(R.drawable.ic_stat_ping4_white)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setContentIntent(resultPendingIntent)
                .setContentText(alertMessage)
                .setOnlyAlertOnce(true)
                .setContentTitle(alertTitle)
                .setSound((AlertPreference.inQuietHours() ? null : sound));

        log.info("Display Notification: title[" + alertInfo.getTitle() + "] alert_id[" + alertInfo.get_id() + "] details[" + alertInfo.getBody() + "]");
        mNotificationManager.notify(alertInfo.get_id(), mBuilder.build());

        // Mute overrides always get handled here; without channels, vibration is done by hand, but
        // only outside quiet hours and only when shouldVibrate allows it.
        if (alertInfo.isOverride_mute() || (!supportsNotificationChannels() && !AlertPreference.inQuietHours())) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // An alert without a type takes the public safety settings, as it takes that channel.
            Globals.AlertType settingsType = alertInfo.getType() != null ? alertInfo.getType() : Globals.AlertType.PUBLIC_SAFETY;
            NWSAlertSetting settings = new Gson().fromJson(defaultPreferences.getString(settingsType.getPreferenceName(), ""), NWSAlertSetting.class);
            if (alertInfo.isOverride_mute()) {
                // sound may still be null here; for example, an override alert on Android O with
                // no type and no custom sound reaches this point with sound null.
                playOverride(alertInfo, sound, mContext, settings);
            } else if (shouldVibrate(mContext)) {
                vibratePhone(mContext, settings);
            }
        }

    }

    /**
     * Posts a notification on the general channel, or cancels it when content is null. It
     * dismisses itself when tapped, and opening it launches MainActivity.
     */
    public static void createOtherNotification(Context context, String title, String content) {
        mContext = context;

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (content != null) {
            Intent resultIntent = new Intent(mContext, MainActivity.class);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // including one made by createSampleNotification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalState.getAppContext(), OTHER_CHANNEL)
                    .setColor(ContextCompat.getColor(mContext, R.color.action_bar_color))
                    .setSmallIcon(R.drawable.ic_stat_ping4_white)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                    .setContentIntent(resultPendingIntent)
                    .setTicker(GlobalState.getAppContext().getResources().getString(R.string.app_name))
                    .setContentText(content)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(title)
                    .setAutoCancel(true);

            // When the manager is null, the notification is skipped without any error.
            if (mNotificationManager != null)
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        } else {
            if (mNotificationManager != null)
                mNotificationManager.cancel(NOTIFICATION_ID);
        }

    }

    /**
     * Same as createOtherNotification, except that it posts on the test alert type's channel and
     * is not auto-cancelled when tapped.
     */
    public static void createSampleNotification(Context context, String title, String content) {

        mContext = context;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (content != null) {
            Intent resultIntent = new Intent(mContext, MainActivity.class);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalState.getAppContext(), Globals.AlertType.TEST.getNotificationChannelID())
                    .setColor(ContextCompat.getColor(mContext, R.color.action_bar_color))
                    .setSmallIcon(R.drawable.ic_stat_ping4_white)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                    .setContentIntent(resultPendingIntent)
                    .setTicker(GlobalState.getAppContext().getResources().getString(R.string.app_name))
                    .setContentText(content)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(title);

            if (mNotificationManager != null)
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        } else {
            if (mNotificationManager != null)
                mNotificationManager.cancel(NOTIFICATION_ID);
        }

    }

    /**
     * Builds a channel keyed by the alert's id, because a channel's sound cannot be changed after
     * creation; it takes its settings from the channel the alert would use otherwise. From
     * createNotification it is only reached with override_mute false, so the mute branch below
     * applies only to other callers.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static String createTemporaryNotificationChannel(AlertInfo thisAlert, String generalChannelID) {

        // Reads mContext, so a create method must have run earlier in the process.
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = thisAlert.getTitle();
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel id is the alert's getId() value and its name is the alert title, so two
        // alerts with the same id share one channel.
        NotificationChannel channel = new NotificationChannel(thisAlert.getId(), name, importance);
        NotificationChannel generalChannel = mNotificationManager.getNotificationChannel(generalChannelID);
        if (!thisAlert.isOverride_mute()) {
            if (thisAlert.hasCustomSound()) {
                channel.setSound(Uri.parse(thisAlert.getSound()), audioAttributes);
            } else {
                // Without a custom sound, the channel copies the sound of the type channel, and
                // the importance copied below comes from that channel too.
                channel.setSound(generalChannel.getSound(), audioAttributes);
            }

            channel.setImportance(generalChannel.getImportance());

        } else {
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        }

        // initChannels also deletes this channel if it runs before the delayed deletion, because
        // removeStaleChannels keeps only type and fixed channel ids.
        mNotificationManager.createNotificationChannel(channel);

        // The temporary channel is removed again after a minute
        handler.postDelayed(() -> mNotificationManager.deleteNotificationChannel(channel.getId()), DateUtils.MINUTE_IN_MILLIS);

        return channel.getId();

    }

    /**
     * Returns the path of the first external media dir whose storage is mounted, read-only mounts
     * included. Failing that, it returns the first non-removable dir, or null when neither exists.
     */
    private static String getNotificationDir(Context context) {
        File[] dirs = context.getExternalMediaDirs();
        String result = null;
        for (File file : dirs) {
            // Entries in the array can be null when a storage volume is unavailable, so they are
            // skipped.
            if (file != null) {
                String state = Environment.getExternalStorageState(file);
                if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || Environment.MEDIA_MOUNTED.equals(state)) {
                    result = file.getAbsolutePath();
                    break;
                }
            }
        }

        // If this failed, try finding a non-removable external storage
        if (result == null) {
            for (File file : dirs) {
                if (file != null && !Environment.isExternalStorageRemovable(file)) {
                    result = file.getAbsolutePath();
                    break;
                }
            }
        }
        return result;
    }

    public static Uri getResource(Context context, int resource) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resource);
    }

    /**
     * Creates a channel for each alert type that has a channel id, plus the background and "Other"
     * channels, then deletes every channel not made here. A new channel's sound and vibration come
     * from the saved settings; an existing channel only has its name refreshed. Does nothing below
     * Android O.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void initChannels(Context context) {

        if (!supportsNotificationChannels()) {
            return;
        }
        // Copy the sound files into the notification directory
        addSoundsToMedia(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // addSoundsToMedia has already run at this point, so the sound files are copied even when
        // no manager is returned.
        if (notificationManager == null) return;

        // Collects every channel id that should survive; removeStaleChannels deletes the rest.
        HashSet<String> channelIDs = new HashSet<>();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (Globals.AlertType type : Globals.AlertType.values()) {
            if (type.getNotificationChannelID() == null) {
                //Don't generate notification channels for types without a channel ID
                continue;
            }

            // showsWeatherNotifications always returns true, so this skip never happens at
            // present.
            if (!showsWeatherNotifications() && type.isWeather()) {
                //Don't generate notification channels for weather events
                continue;
            }

            String displayName = null;

            // The display name is looked up as a string resource named after the server key; when
            // none exists, the preference name is used instead.
            @SuppressLint("DiscouragedApi") int resource = context.getResources().getIdentifier(type.getServerKey(), "string", context.getPackageName());

            if (resource == 0) {
                log.error("Display name not found for AlertType " + type.getServerKey());
                displayName = type.getPreferenceName();
            } else {
                displayName = context.getString(resource);
            }

            // Added before the existence check, so both existing and new type channels are kept.
            channelIDs.add(type.getNotificationChannelID());
            NotificationChannel channel = notificationManager.getNotificationChannel(type.getNotificationChannelID());

            // Sound, vibration and importance are only set when a channel is first created; for an
            // existing channel only the name is sent again.
            if (channel == null) {
                log.debug("Creating notification channel for AlertType " + type);

                String settingsJson = defaultPreferences.getString(type.getPreferenceName(), "");
                NWSAlertSetting nwsAlertSetting = new Gson().fromJson(settingsJson, NWSAlertSetting.class);
                String soundName = "sonar";

                if (nwsAlertSetting != null) {
                    soundName = nwsAlertSetting.getSound();
                }

                // A null sound name falls back to "sonar", while "None" in any case means the
                // channel gets no sound.
                if (soundName == null) {
                    soundName = "sonar";
                } else if (soundName.equalsIgnoreCase("None")) {
                    soundName = null;
                }
                // A sound name that matches no raw resource gives id 0 and therefore a null URI,
                // so the channel is silent.
                int soundResource = soundName == null ? 0 : context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
                Uri soundUri = soundResource == 0 ? null : getResource(context, soundResource);

                channel = new NotificationChannel(type.getNotificationChannelID(), displayName, NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(soundUri, audioAttributes);
                channel.enableVibration(true);
                long[] pattern = null;
                if (nwsAlertSetting != null) {
                    VibrationSetting vibrationSetting = nwsAlertSetting.getVibration_options();
                    if (vibrationSetting != null) {
                        if (vibrationSetting.isEnabled()) {
                            // Splits 1500 ms evenly over the bursts; for example, 3 bursts give
                            // three entries of 500 ms each. A null pattern is kept when vibration
                            // is disabled or no settings exist.
                            pattern = new long[vibrationSetting.getBursts()];
                            Arrays.fill(pattern, 1500 / vibrationSetting.getBursts());
                        }

                    }
                }
                channel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(channel);

            } else {
                log.debug("Notification channel for AlertType " + type + " already exists");
                if (displayName != channel.getName()) {
                    log.info("Changing channel name for AlertType " + type.getServerKey());
                    channel.setName(displayName);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        // The two fixed channels are created on every call; both have no sound and no vibration
        // pattern.
        NotificationChannel backgroundServicesChannel = new NotificationChannel(BACKGROUND_TASK_CHANNEL,
                "Background Services",
                NotificationManager.IMPORTANCE_MIN);
        backgroundServicesChannel.setSound(null, null);
        backgroundServicesChannel.setVibrationPattern(null);
        channelIDs.add(BACKGROUND_TASK_CHANNEL);

        NotificationChannel otherNotificationsChannel = new NotificationChannel(OTHER_CHANNEL, "Other",
                NotificationManager.IMPORTANCE_LOW);
        otherNotificationsChannel.setSound(null, null);
        otherNotificationsChannel.setVibrationPattern(null);
        channelIDs.add(OTHER_CHANNEL);

        notificationManager.createNotificationChannel(backgroundServicesChannel);
        notificationManager.createNotificationChannel(otherNotificationsChannel);

        // Runs last, so it sees the full set of ids gathered above.
        removeStaleChannels(channelIDs, notificationManager);
    }

    // Returns true if Do Not Disturb (DND) is turned on, else returns false for other or no active states.
    private static boolean isDoNotDisturbOn() {

        // Stays 0, meaning off, below Android M or when the setting is missing, so both of those
        // cases return false.
        int mode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mode = Settings.Global.getInt(mContext.getContentResolver(), "zen_mode");
            } catch (Settings.SettingNotFoundException e) {
                log.error("Couldn't retrieve Do Not Disturb Settings", e);
            }
        }

        // Values 1 to 3 all count as on; any other value is logged and treated as off.
        switch (mode) {
            case 0:
                log.info("DnD : OFF");
                return false;
            case 1:
                log.info("DnD : ON - Priority Only");
                return true;
            case 2:
                log.info("DnD : ON - Total Silence");
                return true;
            case 3:
                log.info("DnD : ON - Alarms Only");
                return true;
            default:
                log.error("Possibly some unknown future value, or a modified Android OS", mode);
                return false;
        }

    }

    /**
     * Raises volumes when the phone is muted or quiet, then starts the alert sound unless the
     * custom sound is "silent" in any case, then vibrates. Vibration runs even when no sound was
     * started.
     */
    private static void playOverride(AlertInfo alertInfo, Uri sound, Context context, NWSAlertSetting settings) {
        soundOverride(context);
        if (!alertInfo.hasCustomSound() || !alertInfo.getSound().equalsIgnoreCase("silent")) {
            PlayAlertService.init(context, sound, true, settings);
        }
        // vibratePhone does nothing when settings is null, for example when no settings are saved
        // for the type.
        vibratePhone(context, settings);


    }

    /**
     * Cancels the alert posted under this id by createNotification; when there is no app context
     * or no manager, it does nothing.
     */
    public static void removeNotification(int alertId) {

        if (GlobalState.getAppContext() != null) {
            NotificationManager mNotificationManager = (NotificationManager) GlobalState.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) mNotificationManager.cancel(alertId);
        }

    }

    /**
     * Deletes each channel whose id is not in channelIDs; the manager's list is copied first, so
     * the deletions do not run while that list is being walked.
     */
    private static void removeStaleChannels(HashSet<String> channelIDs, NotificationManager notificationManager) {

        ArrayList<NotificationChannel> channels = new ArrayList<>(notificationManager.getNotificationChannels());
        for (NotificationChannel channel : channels) {
            if (!channelIDs.contains(channel.getId())) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Called once for each delayed reset that soundOverride or tempSetCustomVolume scheduled. Only
     * the call that brings the counter to 0 restores the saved levels.
     */
    private static void resetSoundSetting(Context context) {

        // Worked example: two overrides start 10 s apart, so the count goes to 2. The first reset
        // at 25 s leaves it at 1 and restores nothing; the second at 35 s brings it to 0 and
        // restores the levels.
        if (--numPlayingOverride == 0) {

            SoundUtils.setStreamVolume(context, AudioManager.STREAM_NOTIFICATION,
                    originalNotificationVolume);
            SoundUtils.setStreamVolume(context, AudioManager.STREAM_RING, originalRingerVolume);
            SoundUtils.setStreamVolume(context, AudioManager.STREAM_MUSIC, originalMusicVolume);
            SoundUtils.setRingerMode(context, originalRingerMode);
        }
    }

    /**
     * Vibrate mode still allows vibration; only a call in progress or silent mode blocks it.
     */
    private static boolean shouldVibrate(Context context) {
        return !SoundUtils.phoneInUse(context) && SoundUtils.getRingerMode(context) != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Acts only when the ringer is not normal or the ring or music volume is zero. It then raises
     * ring, music and notification to their maximum, sets the ringer to normal, and schedules a
     * reset after SOUND_OVERRIDE_DURATION.
     */
    private static void soundOverride(Context context) {

        int ringerMode = SoundUtils.getRingerMode(context);
        int ringerVolume = SoundUtils.getVolume(context, AudioManager.STREAM_RING);
        int musicVolume = SoundUtils.getVolume(context, AudioManager.STREAM_MUSIC);
        int notificationVolume = SoundUtils.getVolume(context, AudioManager.STREAM_NOTIFICATION);

        if (ringerMode != AudioManager.RINGER_MODE_NORMAL || musicVolume <= 0 || ringerVolume <= 0) {
            // Only the first override saves the originals; a second overlapping one must not save
            // levels that have already been raised.
            if (numPlayingOverride++ == 0) {
                originalRingerVolume = ringerVolume;
                originalMusicVolume = musicVolume;
                originalRingerMode = ringerMode;
                originalNotificationVolume = notificationVolume;
            }

            int ringerMaxVolume = SoundUtils.getMaxVolume(context, AudioManager.STREAM_RING);
            int musicMaxVolume = SoundUtils.getMaxVolume(context, AudioManager.STREAM_MUSIC);
            int notificationMaxVolume = SoundUtils.getMaxVolume(context, AudioManager.STREAM_NOTIFICATION);

            SoundUtils.setStreamVolume(context, AudioManager.STREAM_RING, ringerMaxVolume);
            SoundUtils.setStreamVolume(context, AudioManager.STREAM_MUSIC, musicMaxVolume);
            SoundUtils.setStreamVolume(context, AudioManager.STREAM_NOTIFICATION, notificationMaxVolume);
            SoundUtils.setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
            // Each call that changes the volumes schedules its own reset, which keeps
            // numPlayingOverride matched to its decrements.
            handler.postDelayed(() -> NotificationUtils.resetSoundSetting(context), SOUND_OVERRIDE_DURATION);

        }
    }

    public static boolean showsWeatherNotifications() {
        return true;
    }

    /**
     * Notification channels exist from Android O (API 26) onward.
     */
    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Applies an alert type's custom volume or mute bypass for CUSTOM_SOUND_DURATION. It acts when
     * the ringer is normal or bypass_mute is set, and shares the saved levels and counter with
     * soundOverride.
     */
    private static void tempSetCustomVolume(Context context, NWSAlertSetting settings) {

        int ringerMode = SoundUtils.getRingerMode(context);
        int ringerVolume = SoundUtils.getVolume(context, AudioManager.STREAM_RING);
        int musicVolume = SoundUtils.getVolume(context, AudioManager.STREAM_MUSIC);
        int notificationVolume = SoundUtils.getVolume(context, AudioManager.STREAM_NOTIFICATION);

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL || settings.isBypass_mute()) {
            if (numPlayingOverride++ == 0) {
                originalRingerVolume = ringerVolume;
                originalMusicVolume = musicVolume;
                originalRingerMode = ringerMode;
                originalNotificationVolume = notificationVolume;
            }

            // Example of a bypass without a custom volume: ring 0, notification 3, music 0 become
            // ring 1, notification 3, music 1, and the ringer is set to normal.
            if (settings.isBypass_mute()) {
                SoundUtils.setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
                if (!settings.isCustom_volume()) {
                    // Raise muted streams to the lowest audible level
                    if (ringerVolume == 0)
                        SoundUtils.setStreamVolume(context, AudioManager.STREAM_RING, 1);
                    if (notificationVolume == 0)
                        SoundUtils.setStreamVolume(context, AudioManager.STREAM_NOTIFICATION, 1);
                    if (musicVolume == 0)
                        SoundUtils.setStreamVolume(context, AudioManager.STREAM_MUSIC, 1);
                }
            }
            // A custom volume sets the same level on all three streams, whether or not mute is
            // bypassed.
            if (settings.isCustom_volume()) {
                SoundUtils.setStreamVolume(context, AudioManager.STREAM_NOTIFICATION, settings.getCustom_volume_level());
                SoundUtils.setStreamVolume(context, AudioManager.STREAM_RING, settings.getCustom_volume_level());
                SoundUtils.setStreamVolume(context, AudioManager.STREAM_MUSIC, settings.getCustom_volume_level());
            }

            // Each call that passed the check schedules one reset, matching its own increment of
            // the counter.
            handler.postDelayed(() -> NotificationUtils.resetSoundSetting(context), CUSTOM_SOUND_DURATION);
        }
    }

    /**
     * Moves the legacy boolean "receive_test_categories" into a settings object for the test alert
     * type and sends it through SoundPickerPreference.sendSettings. The key is removed, so later
     * calls do nothing.
     */
    public static void updatePreferences(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPreferences.contains("receive_test_categories")) {
            boolean old = defaultPreferences.getBoolean("receive_test_categories", false);
            SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.remove("receive_test_categories");
            NWSAlertSetting settings = new NWSAlertSetting(
                    Globals.AlertType.TEST, old, null, new VibrationSetting(false, 1, 1), 0);
            SoundPickerPreference.sendSettings(context, settings, null);
            // commit writes the removal at once, after sendSettings has run.
            editor.commit();
        }
    }

    /**
     * Builds a vibration pattern from the type's settings and plays it once. During a call it
     * gives only one short vibration, and with null settings or vibration disabled it does
     * nothing.
     */
    public static void vibratePhone(Context context, NWSAlertSetting settings) {
        // Switches to the application context before the system service and sound duration
        // lookups.
        context = context.getApplicationContext();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (settings != null) {
            if ((settings.getVibration_options().isEnabled())) {
                // While the user is on the phone, only give a short vibration
                if (SoundUtils.phoneInUse(context))
                    vibrator.vibrate(context.getResources().getInteger(R.integer.short_vibrate));

                else {
                    //Default to 1500ms in total if no sound is set
                    int burstDuration = 1500;
                    if (settings.getSound() != null && !settings.getSound().equalsIgnoreCase("none")) {
                        // With a sound, the total covers the sound's duration plus 75 ms per
                        // burst; for example, 4 bursts add 300 ms to the duration.
                        burstDuration = SoundUtils.getDuration(context.getApplicationContext(), settings) + settings.getVibration_options().getBursts() * 75;
                    }

                    // With zero bursts the divisor is skipped and burstDelay is 1, though the loop
                    // below then adds no bursts.
                    int burstDelay = (settings.getVibration_options().getBursts() > 0) ?
                            burstDuration / settings.getVibration_options().getBursts() : 1;

                    // Treat the vibration pattern as on/off pairs of times, in milliseconds
                    List<Long> pattern = new ArrayList<>();
                    // The platform reads the first entry as the wait before vibrating, and later
                    // entries alternate between on and off times.
                    pattern.add(0L);
                    // Example with 3 bursts, no sound, 2 repeats and a 2 s interval: burstDelay is
                    // 500, giving [0, 500,75,500,75,500,75, 0,2000] followed by the same eight
                    // entries again, 17 in all.
                    for (int r = 0; r < settings.getRepeat(); r++) {
                        for (int b = 0; b < settings.getVibration_options().getBursts(); b++) {
                            pattern.add((long) burstDelay);
                            pattern.add(75L);
                        }
                        pattern.add(0L);
                        // The zero-length on time above lets this entry fall in an off slot, so it
                        // adds a pause between repeats.
                        pattern.add((long) (settings.getVibration_options().getRepeat_interval() * 1000)); //Time between repeats in seconds, converted to ms
                    }

                    long[] patternArray = new long[pattern.size()];
                    int i = 0;

                    for (Long l : pattern) {
                        patternArray[i++] = l;
                    }
                    // An index of -1 plays the pattern once without repeating.
                    if (vibrator != null) vibrator.vibrate(patternArray, -1);

                }
            }
        }

    }

}
