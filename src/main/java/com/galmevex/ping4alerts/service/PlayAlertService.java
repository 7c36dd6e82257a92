package com.galmevex.ping4alerts.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.utils.SoundUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Foreground service that plays one alert sound repeatAmount times, repeatInterval seconds apart,
 * optionally at a custom volume, while holding transient audio focus.
 */
public class PlayAlertService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    private static final Logger log = LoggerFactory.getLogger(GetAlertsService.class);
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Volume reads, volume changes and focus requests all use the music stream.
     */
    private final int AUDIO_CHANNEL = AudioManager.STREAM_MUSIC;
    private AudioFocusRequest focusRequest;
    private int focusType;
    private int serviceId;
    private boolean soundWasPlayed = false;
    /**
     * Runs the restarts between plays on the main thread after the interval, without blocking it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 until startPlaying saves the stream volume.
     */
    int initialVolume = -1;
    int customVolume;
    int repeatAmount;
    int repeatInterval;
    Context mContext;
    /**
     * Number of plays already started. It begins at 1 to count the first play.
     */
    int loopCounter = 1;
    private static final String REPEAT_AMOUNT_EXTRA = "repeat-amount-intent-extra";
    private static final String REPEAT_INTERVAL_EXTRA = "repeat-interval-intent-extra";
    private static final String CUSTOM_VOLUME_EXTRA = "custom-volume-intent-extra";
    private static final String SOUND_PRIORITY = "sound-priority-intent-extra";
    private static final String SOUND_URI = "sound-uri-intent-extra";
    private static final String SOUND_ID_EXTRA = "sound-id-intent-extra";

    private void finishService()
    {
        stopSelf(serviceId);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Notification getNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-task-notification-channel");
        builder.setSmallIcon(R.drawable.ic_stat_ping4_white);
        builder.setOnlyAlertOnce(true); // so when data has changed don't alert again
        builder.setProgress(0, 0, true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle("Playing Alert Sound...");
        return builder.build();
    }

    /**
     * With a null alertSetting no repeat or volume extras are sent, so onStartCommand falls back
     * to one play, a 1 s interval and the current volume. A custom volume is sent only when it is
     * enabled.
     */
    public static void init(Context context, Uri soundURI, boolean priority, NWSAlertSetting alertSetting)
    {
        Intent serviceIntent = new Intent(context, PlayAlertService.class);
        if (alertSetting != null)
        {
            serviceIntent.putExtra(REPEAT_AMOUNT_EXTRA, alertSetting.getRepeat());
            serviceIntent.putExtra(REPEAT_INTERVAL_EXTRA, alertSetting.getVibration_options().getRepeat_interval());
            if (alertSetting.isCustom_volume())
            {
                serviceIntent.putExtra(CUSTOM_VOLUME_EXTRA, alertSetting.getCustom_volume_level());
            }
        }
        serviceIntent.putExtra(SOUND_URI, soundURI);
        serviceIntent.putExtra(SOUND_PRIORITY, priority);
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    /**
     * Runs each time a play ends. With repeatAmount 3, plays 1 and 2 end with counter 1 and 2,
     * both below 3, so the sound restarts. Play 3 ends with counter 3 and the service stops,
     * giving three plays in total.
     */
    private void loopCompletionHandler(MediaPlayer mediaPlayer)
    {
        if (loopCounter++ < repeatAmount)
        {
            handler.postDelayed(mediaPlayer::start, repeatInterval * 1000);
        }
        else if (loopCounter >= repeatAmount)
        {
            finishService();
        }
    }

    private void startPlaying()
    {
        // -1 means no custom volume. It matches the default read in onStartCommand.
        boolean useCustomVolume = customVolume != -1;
        int requestResult;
        // Saved so onDestroy can restore the stream volume after a custom level was applied. A
        // second start keeps the volume saved before the first one changed it.
        if (initialVolume == -1)
        {
            initialVolume = SoundUtils.getVolume(this, AUDIO_CHANNEL);
        }
        if (useCustomVolume)
        {
            int adjustedVolume = SoundUtils.getAdjustedCustomVolume(this, AUDIO_CHANNEL, customVolume);
            SoundUtils.setStreamVolume(this, AUDIO_CHANNEL, adjustedVolume);
        }
        // android docs:When playback is asynchronous (e.g. MediaPlayer), applications should wait until the callback is called
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            AudioAttributes attributes = SoundUtils.getAudioAttributes();
            mediaPlayer.setAudioAttributes(SoundUtils.getAudioAttributes());
            focusRequest = new AudioFocusRequest.Builder(focusType).setAudioAttributes(attributes).build();
            requestResult = audioManager.requestAudioFocus(focusRequest);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mediaPlayer.setAudioAttributes(SoundUtils.getAudioAttributes());
            requestResult = audioManager.requestAudioFocus(this, AUDIO_CHANNEL, focusType);
        }
        else
        {
            mediaPlayer.setAudioStreamType(AUDIO_CHANNEL);
            requestResult = audioManager.requestAudioFocus(this, AUDIO_CHANNEL, focusType);
        }
        // android docs: After the completion of a (e.g. MediaPlayer) or immediately following the request (when it was denied),
        // the requester can release the audio focus. It will cause the previously interrupted application (if any) to resume.
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            mediaPlayer.start();
        }
        else
        {
            finishService();
        }
    }

    /// <summary>
    /// If focus is lost while playing the sound, pause it; resume when focus is regained
    /// </summary>
    public void onAudioFocusChange(int focusChange)
    {
        if (mediaPlayer == null) return;
        switch (focusChange)
        {
        case AudioManager.AUDIOFOCUS_GAIN:
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            mediaPlayer.start();
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        case AudioManager.AUDIOFOCUS_LOSS:
            mediaPlayer.pause();
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // The stream volume is restored only when it was changed in startPlaying.
        if (customVolume != -1 && initialVolume != -1)
        {
            SoundUtils.setStreamVolume(this, AUDIO_CHANNEL, initialVolume);
        }
        if (audioManager != null)
        {
            if (soundWasPlayed) // abandon the call to request audio focus, so other apps can regain audio focus
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
                else
                {
                    audioManager.abandonAudioFocus(this);
                }
            }
        }
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returning START_NOT_STICKY keeps the system from restarting a killed service with a null
     * intent, which the extra reads below would not handle.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mContext = this;
        serviceId = startId;
        // ensure we use a different id, so no alert notification is replaced
        startForeground((int)(System.currentTimeMillis() % Integer.MAX_VALUE), getNotification()); // must be called, so :(
        repeatAmount = intent.getIntExtra(REPEAT_AMOUNT_EXTRA, 1);
        repeatInterval = intent.getIntExtra(REPEAT_INTERVAL_EXTRA, 1);
        customVolume = intent.getIntExtra(CUSTOM_VOLUME_EXTRA, -1);
        final Uri soundURI = intent.getParcelableExtra(SOUND_URI);
        // A start while an earlier sound still plays replaces that sound and its count of plays.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        loopCounter = 1;
        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        final boolean priority = intent.getBooleanExtra(SOUND_PRIORITY, false);
        // No sound plays during a phone call; the service ends at once.
        if (SoundUtils.phoneInUse(this) == false)
        {
            // The work runs on its own thread because prepare() blocks until the source is loaded.
            Thread thread = new Thread()
            {
                public void run()
                {
                    if (soundURI != null)
                    {
                        try
                        {
                            // Priority sounds ask for plain transient focus. Other sounds let
                            // other apps keep playing at a lowered volume.
                            focusType = priority ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(getApplicationContext(), soundURI);
                            mediaPlayer.setLooping(false);
                            mediaPlayer.setOnCompletionListener((player) -> {
                                finishService();
                            });
                            mediaPlayer.prepare();
                            // From here on the completion listener is loopCompletionHandler, which
                            // replaces the one set before prepare().
                            mediaPlayer.setOnCompletionListener((player) -> loopCompletionHandler(player));
                            startPlaying();
                            // Set only after startPlaying returns, so onDestroy gives up focus
                            // only for a player that got this far.
                            soundWasPlayed = true;
                        }
                        catch (Exception ex)
                        {
                            finishService();
                            log.error("Error playing custom sound: " + ex.getMessage());
                        }
                    }
                    else
                    {
                        log.error("No intent extra was passed in, so ending this service");
                        finishService();
                    }
                }
            };

            thread.start();
        }
        else
        {
            finishService();
        }
        return START_NOT_STICKY;
    }
}
