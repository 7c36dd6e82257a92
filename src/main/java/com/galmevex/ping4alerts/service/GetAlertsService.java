/*
 * Sends the device's last saved position to the alert server and stores the alerts it returns.
 * Each intent runs on the IntentService worker in the foreground. It snapshots the current
 * coordinates and start time, and unless forced, checks that the device moved over 200 m and that
 * over 30 s passed since the last update sent. It then posts the request through the shared Volley
 * queue and blocks on a latch until handleResponse or handleError counts it down. A response is
 * merged with stored alerts, written through the database helper, turned into notifications for
 * new alerts and followed by a local refresh broadcast; only this path saves the last position and
 * time.
 */
package com.galmevex.ping4alerts.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.P4D.uxActivity.R;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NoaaAlertParser;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAlertsService extends IntentService
{
    private static final Logger log = LoggerFactory.getLogger(GetAlertsService.class);
    /**
     * Intent extra key for the force flag read in onHandleIntent.
     */
    public static final String FORCE_FETCH = "force-fetch-intent-extra";

    private static final String REQUEST_QUEUE_TAG = "LocationUpdate";

    private static final String REQUEST_ACCURACY_KEY = "accuracy";
    private static final String REQUEST_LAT_LNG_KEY = "lat_lon";
    private static final String REQUEST_ONLY_NEW_ALERTS_KEY = "return_only_new_alerts";

    /**
     * Preference key holding the start time of the last handled successful update, in ms.
     */
    private static final String LAST_LOCATION_UPDATE_TIME = "last-location-update-time-ms";

    /* Valid time/distance between requests. */
    private static final float VALID_DISTANCE_BETWEEN_UPDATE = 200.0f;
    /**
     * 30 seconds, which is 30,000 ms.
     */
    private static final float VALID_TIME_BETWEEN_UPDATE = TimeUnit.SECONDS.toMillis(30);

    private static final String TAG = "GetAlertsService";

    /**
     * Set at the start of each onHandleIntent; the helper methods read preferences and build
     * requests through it, so they must run after that.
     */
    private Context mContext = null;

    /**
     * Coordinates read once per intent; they are sent to the server and later saved as the last
     * location.
     */
    private float currentLat;
    private float currentLng;
    /**
     * Start time of handling, saved as the last update time instead of the response time.
     */
    private long timeReceived;
    /** Counted down once the queued request's response or error has been handled. */
    private CountDownLatch requestHandled;

    public GetAlertsService()
    {
        super("GetAlertsService");
    }

    public static void init(final Context context)
    {
        init(context, false);
    }

    public static void init(final Context context, final boolean forceFetch)
    {
        // Starting as a foreground service requires startForeground to be called promptly, which
        // onHandleIntent does first.
        final Intent intent = new Intent(context, GetAlertsService.class);
        intent.putExtra(FORCE_FETCH, forceFetch);
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The id is the clock modulo Integer.MAX_VALUE, so it fits an int: 3,000,000,000 ms gives
        // 852,516,353.
        startForeground((int)(System.currentTimeMillis() % Integer.MAX_VALUE), getNotification());

        mContext = this;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Missing coordinates read as 0,0.
        currentLat = preferences.getFloat("CurrentLatitude", 0f);
        currentLng = preferences.getFloat("CurrentLongitude", 0f);
        timeReceived = System.currentTimeMillis();

        // An intent without the extra counts as forced; init always sets it.
        boolean forceFetch = intent.getBooleanExtra(FORCE_FETCH, true);
        if (forceFetch)
        {
            /*
            This can be fired off from FCM
             */
            log.info("Forced location update / get alerts");
            getAlerts();
        } else {
            // Both gates must pass: moving 250 m only 20 s after the last update, for example,
            // sends nothing.
            if (isValidDistanceSinceLastUpdate() && isValidTimeSinceLastUpdate()) {
                getAlerts();
            }
        }
    }

    private void getAlerts()
    {
        JSONObject params = new JSONObject();
        try {
            // Five decimals in US format: 40.5 and -74.25 become "40.50000,-74.25000"; accuracy is
            // rounded to whole meters, so 12.6 becomes "13m".
            params.put(REQUEST_LAT_LNG_KEY, String.format(Locale.US, "%.5f,%.5f", currentLat, currentLng));
            params.put(REQUEST_ACCURACY_KEY, String.format(Locale.US, "%.0fm", Globals.getUserAccuracy(mContext)));
            // Sent as the string "true", not a JSON boolean.
            params.put(REQUEST_ONLY_NEW_ALERTS_KEY, "true");

            final String endpointUrl = getEndpointUrl();
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                                                                  endpointUrl,
                                                                  params,
                    this::handleResponse,
                    this::handleError);
            // The response is not kept in Volley's cache.
            jsonRequest.setShouldCache(false);

            GlobalState globalState = GlobalState.getInstance();
            // The request runs asynchronously; handleResponse or handleError runs on the main
            // thread while this worker waits, so the service stays in the foreground until then.
            requestHandled = new CountDownLatch(1);
            globalState.addToRequestQueue(jsonRequest, REQUEST_QUEUE_TAG);
            requestHandled.await();
        }
        catch (JSONException e) {
            // On a JSON error the request is never queued and the latch is not awaited, so the
            // intent ends at once.
            log.error("Failed to properly form the JSON request:", e);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    private String getEndpointUrl()
    {
        // The host and mobile id from Globals fill the two slots of the HTTPS path.
        return String.format(Locale.US, "https://%s/api/v2/location_updates/%s.json", Globals.getHost(mContext), Globals.getMobileId(mContext));
    }

    private Notification getNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-task-notification-channel");
        builder.setSmallIcon(R.drawable.ic_stat_ping4_white);
        builder.setOnlyAlertOnce(true);
        // 0, 0, true shows an indeterminate progress bar.
        builder.setProgress(0, 0, true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle("Checking for Alerts...");
        return builder.build();
    }

    private void handleError(final VolleyError error)
    {
        // Errors leave the saved last location and time as they were, so the next unforced run
        // still measures from the older values.
        log.error("Error sending location / getting alerts: " + error.getMessage());
        stopForeground(true);
        // Releases the worker blocked in getAlerts.
        requestHandled.countDown();
    }

    private void handleResponse(final JSONObject result)
    {
        if (timeReceived == 0) {
            // Only logged; processing continues.
            log.warn("timeReceived is 0 in GetAlertsService!");
        }

        final long receivedTimestamp = System.currentTimeMillis();

        final GsonBuilder builder = new GsonBuilder();
        // Only fields marked @Expose are read from the response.
        builder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = builder.create();

        if (result != null)
        {
            final String resultJson = result.toString();
            // Bodies of 20 characters or fewer, such as {} (2 characters), are logged and skipped.
            if (resultJson.length() > 20)
            {
                final Type stringListMap = new TypeToken<Map<String, List<AlertInfo>>>(){}.getType();
                final Map<String, List<AlertInfo>> map = gson.fromJson(resultJson, stringListMap);

                // Only the first entry's list is used; any other keys are ignored.
                final List<AlertInfo> alerts = map.values().iterator().next();
                final int numAlerts = alerts != null ? alerts.size() : 0;

                if (alerts != null) {
                    log.info(String.format(Locale.US, "Got response of %d total alerts", numAlerts));

                    DatabaseHelper helper = MainActivity.getHelper();
                    for (AlertInfo alert : alerts)
                    {
                        List<AlertInfo> existing = alert.getExisting();
                        // An alert is new only when its existing list is present and empty; a null
                        // list keeps the server's fields, sends no notification and is logged as
                        // updated.
                        boolean newAlert = existing != null && existing.size() <= 0;
                        if (newAlert) {
                            alert.setTimeReceived(receivedTimestamp);
                        } else if (existing != null) {
                            // An alert sent again updates its stored row and keeps the time it
                            // was first received, its stored agency, tips and geometries.
                            AlertInfo stored = existing.get(0);
                            alert.set_id(stored.get_id());
                            alert.setTimeReceived(stored.getTimeReceived());
                            alert.setAgency(stored.getAgency());
                            alert.setAnonymous_tips(stored.getAnonymous_tips());
                            alert.setGeometryCollection(stored.getGeometryCollection());
                        }

                        // Weather alerts get their description parsed and saved.
                        if (alert.isWeatherAlert()) {
                            NoaaAlertParser parser = new NoaaAlertParser(alert);
                            parser.parseAndSaveDescription();
                        }

                        try
                        {
                            // With the stored id copied in, this overwrites the stored row instead
                            // of adding another.
                            helper.getAlertInfoDao().createOrUpdate(alert);

                            // We need to properly handle this as we could run into errors if this exists already
                            if (alert.getGeometryCollection() == null) {
                                // Geometries are created only when there is no geometry
                                // collection, so an existing alert whose stored collection was
                                // copied in above skips this.
                                for (GeometryInfo geometry : alert.getGeometries()) {
                                    // Each geometry is rebuilt from its type and shape data and
                                    // linked to this alert before it is saved.
                                    GeometryInfo geometryInfo = new GeometryInfo(geometry.getType(), geometry.getShape_data(), alert);
                                    helper.getGeometryInfoDao().create(geometryInfo);
                                }
                            }
                        }
                        catch (SQLException e) {
                            // A database error is logged and the loop goes on; a new alert is
                            // still notified below.
                            log.error("Error trying to update alert information.", e);
                        }

                        if (newAlert) {
                            NotificationUtils.createNotification(mContext, alert);
                        }

                        log.info(String.format("Got %s alert for %s (id: %s)",
                                               (newAlert ? "a new" : "an updated"),
                                               alert.getTitle(),
                                               alert.get_id()));
                    }

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                    // Sent once per response that carried an alert list, after all alerts are
                    // saved.
                    localBroadcastManager.sendBroadcast(new Intent("ping4alerts-refresh-alerts-view"));
                }
            } else {
                log.debug("Request finished but JSON response was: " + result.toString());
            }
        } else {
            log.debug("Request finished with no alerts found.");
        }

        // Saved on every handled response, even an empty or short one, so the distance and time
        // gates measure from here.
        setLastUpdateTimeAndLocation();
        stopForeground(true);
        // Releases the worker last, after foreground mode has ended.
        requestHandled.countDown();
    }

    /*
    Only send a new update if the device moved far enough since the last one.
     */
    private boolean isValidDistanceSinceLastUpdate()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Never-stored values read as 0,0, so a first run usually measures a large distance and
        // passes.
        float lastLat = sharedPreferences.getFloat("LastLatitude", 0f);
        float lastLng = sharedPreferences.getFloat("LastLongitude", 0f);

        final Location lastLocation = new Location("LastLocation");
        lastLocation.setLatitude(lastLat);
        lastLocation.setLongitude(lastLng);

        final Location currentLocation = new Location("CurrentLocation");
        currentLocation.setLatitude(currentLat);
        currentLocation.setLongitude(currentLng);

        float distanceInMeters = lastLocation.distanceTo(currentLocation);
        log.info("Distance from the last location sent to server: " + distanceInMeters + " meters");

        // Strictly greater: exactly 200 m does not count.
        return distanceInMeters > VALID_DISTANCE_BETWEEN_UPDATE;
    }

    private boolean isValidTimeSinceLastUpdate()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final long now = System.currentTimeMillis();
        final long yesterday = now - TimeUnit.DAYS.toMillis(1);
        // A missing time defaults to a day ago, so the first run passes the 30 s check.
        long lastUpdateTime = sharedPreferences.getLong(LAST_LOCATION_UPDATE_TIME, yesterday);

        final long timeSinceLastUpdate = now - lastUpdateTime;
        log.info("Time since the last location sent to server: " + TimeUnit.MILLISECONDS.toSeconds(timeSinceLastUpdate) + " seconds ago");

        // Exactly 30,000 ms since the last update still fails.
        return timeSinceLastUpdate > VALID_TIME_BETWEEN_UPDATE;
    }

    private void setLastUpdateTimeAndLocation()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the snapshot taken in onHandleIntent, not a fresh location.
        editor.putFloat("LastLatitude", currentLat);
        editor.putFloat("LastLongitude", currentLng);
        editor.putLong(LAST_LOCATION_UPDATE_TIME, timeReceived);
        editor.apply();
    }
}
