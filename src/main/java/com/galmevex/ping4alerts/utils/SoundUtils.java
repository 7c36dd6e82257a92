/*
 * Static helpers around AudioManager, TelephonyManager and MediaPlayer. They scale a 0-to-7 custom
 * volume to a stream's range, read and set stream volume and ringer mode, check for an active call
 * and measure the length of a named raw sound. The two setters log failures instead of throwing.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.galmevex.ping4alerts.data.NWSAlertSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundUtils {

    /**
     * Top of the custom volume scale that getAdjustedCustomVolume maps onto a stream's own range.
     */
    private final static int MAX_CUSTOM_VOLUME = 7;
    private static final Logger log = LoggerFactory.getLogger(SoundUtils.class);

    public static int getAdjustedCustomVolume(Context context, int streamID, int customVolume) {
        // Multiplies before dividing, so level 7 maps to the stream maximum. A stream maximum of 15
        // gives 15 * 3 / 7 = 6 for level 3.
        return getMaxVolume(context, streamID) * customVolume / MAX_CUSTOM_VOLUME;
    }

    /**
     * Marks audio as media playback with no declared content type.
     */
    public static AudioAttributes getAudioAttributes() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setUsage(AudioAttributes.USAGE_MEDIA);
        builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        return builder.build();
    }

    /**
     * Looks the sound up by name among raw resources, where getIdentifier returns 0 if no such
     * resource exists. A resource that is found is loaded only to read its length in milliseconds,
     * and the player is released at once. If the player can't be created, the result is 0.
     */
    public static int getDuration(Context context, NWSAlertSetting settings) {
        int res = context.getResources().getIdentifier(settings.getSound(), "raw", context.getPackageName());
        MediaPlayer player;
        if (res > 0) {
            player = MediaPlayer.create(context, res);
            if (player != null) {
                int duration = player.getDuration();
                player.release();
                return duration;
            } else {
                return 0;
            }
        } else {
            // If there isn't a sound resource associated with the alert, use a default duration
            return 250;
        }

    }

    public static int getMaxVolume(Context context,int streamID) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(streamID);

    }

    public static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    public static int getVolume(Context context,int streamID) {

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(streamID);

    }

    public static boolean phoneInUse(Context context) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // OFFHOOK covers dialling, an active call and a call on hold. A phone that is only
            // ringing counts as not in use.
            return (manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
    }

    public static void setRingerMode(Context context,int mode) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Changing the ringer mode can throw SecurityException when the app lacks Do Not
            // Disturb access. That exception and any other are logged, and nothing is rethrown.
            audioManager.setRingerMode(mode);
        } catch (SecurityException dndEx) {
            log.error("There was a security exception setting the ringer mode to " + mode);
        } catch (Exception e) {
            log.error("There was some issue changing the ringer mode to " + mode);
        }
    }

    public static void setStreamVolume(Context context,int streamID, int volume) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flag 0 sets the level without showing the volume UI or playing a feedback sound.
            // Failures are logged as in setRingerMode.
            audioManager.setStreamVolume(streamID, volume, 0);
        } catch (SecurityException dndEx) {
            log.error("There was a security exception setting the stream volume:" + dndEx.getMessage());
        } catch (Exception e) {
            log.error("There was some issue setting the stream volume: " + e.getMessage());
        }
    }
}
