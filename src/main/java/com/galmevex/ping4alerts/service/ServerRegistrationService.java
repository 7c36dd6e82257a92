/*
 * Registers the device's push token and stored location with the server, then starts alert
 * fetching. onHandleIntent runs in the foreground and takes one of three paths. A token passed
 * through init(Context, String) is always registered. Otherwise, a stored mobile registration id
 * skips registration. Otherwise, a token is requested through FcmMessageHandler and then
 * registered. registerWithServer builds a JSON body and sends a PUT to the id-specific URL when an
 * id exists, or a POST to the collection URL otherwise. On success it stores the returned cookie
 * as the mobile id and the token as the push token, and the callback starts GetAlertsService with
 * the forceFetch flag and leaves the foreground.
 */
package com.galmevex.ping4alerts.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.P4D.uxActivity.R;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.galmevex.ping4alerts.data.MobileRegistration;
import com.galmevex.ping4alerts.utils.Callback;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRegistrationService extends IntentService
{
    private final static String TAG = "ServerRegistrationService";
    private static final Logger log = LoggerFactory.getLogger(ServerRegistrationService.class);
    /**
     * Extra set only by init(Context, String); its presence selects the registration path in
     * onHandleIntent.
     */
    private static final String FCM_TOKEN = "fcm-token-intent-extra";
    private static final String REQUEST_DEVICE_TOKEN_KEY = "device_token";
    private static final String REQUEST_LOCATION_KEY = "location";
    private static final String REQUEST_DEVICE_TYPE_KEY = "device_type";
    private static final String REQUEST_DEVICE_MODEL_KEY = "device_model";
    private static final String REQUEST_APP_VERSION_KEY = "app_version";
    private static final String REQUEST_APP_FLAVOR_KEY = "app_flavor";
    private static final String REQUEST_DEVICE_OS_VERSION_KEY = "device_os_version";
    /**
     * Assigned at the start of onHandleIntent; the URL, version and request helpers all read it,
     * so they must run only after that.
     */
    private Context mContext;

    public ServerRegistrationService()
    {
        super("ServerRegistrationService");
    }

    /**
     * @return Application's version name from the {@code PackageManager}.
     */
    private String getAppVersion()
    {
        // Falls back to "?" when the package lookup fails, so the request always carries some
        // version string.
        String version;
        try
        {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException neverBound)
        {
            log.error("Failed to retrieve app version, package manager not found", neverBound);
            version = "?";
        }
        return version;
    }

    /**
     * For placing requests for more information (like a new cookie or cookie refresh), get
     * the endpoint url
     */
    private String getEndpointUrl(String mrid)
    {
        return String.format("https://%s/api/v2/mobile_registrations/%s.json", Globals.getHost(mContext), mrid);
    }

    private Notification getNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-task-notification-channel");
        builder.setSmallIcon(R.drawable.ic_stat_ping4_white);
        builder.setOnlyAlertOnce(true); // so when data has changed don't alert again
        builder.setProgress(0, 0, true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle("Registering with Server...");
        return builder.build();
    }

    private String getEndpointUrl()
    {
        // Collection URL used for a POST when no mobile id is stored yet.
        return String.format("https://%s/api/v2/mobile_registrations.json", Globals.getHost(mContext));
    }

    /**
     * This intent carries no force-fetch extra, so onHandleIntent reads forceFetch as false on
     * this path.
     */
    public static void init(Context context, String fcmToken)
    {
        Intent intent = new Intent(context, ServerRegistrationService.class);
        intent.putExtra(FCM_TOKEN, fcmToken);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void init(Context context)
    {
        init(context, false);
    }

    public static void init(Context context, boolean forceFetch)
    {
        Intent intent = new Intent(context, ServerRegistrationService.class);
        // The same literal key is read in onHandleIntent; both strings must match or forceFetch
        // always reads as false.
        intent.putExtra("force-fetch-intent-extra", forceFetch);
        ContextCompat.startForegroundService(context, intent);
    }

    private void registerWithServer(final String fcmToken, final Callback callback)
    {
        JSONObject jsonBody = new JSONObject();
        // A null id means the device has never received a cookie, which selects the POST below.
        String mobileRegId = Globals.getMobileId(mContext);
        try
        {
            jsonBody.put(REQUEST_DEVICE_TOKEN_KEY, fcmToken);
            // Locale.US keeps the decimal separator a period regardless of the device locale
            jsonBody.put(REQUEST_LOCATION_KEY, String.format(Locale.US, "%.5f,%.5f", Globals.getUserLatitude(mContext), Globals.getUserLongitude(mContext)));
            jsonBody.put(REQUEST_DEVICE_TYPE_KEY, "Android");
            jsonBody.put(REQUEST_DEVICE_MODEL_KEY, Build.MODEL);
            jsonBody.put(REQUEST_APP_VERSION_KEY, getAppVersion());
            // have the app flavor go to the server, so it knows the flavor of the app
            jsonBody.put(REQUEST_APP_FLAVOR_KEY, mContext.getResources().getString(R.string.flavor_name));
            jsonBody.put(REQUEST_DEVICE_OS_VERSION_KEY, Build.VERSION.RELEASE);
            int method;
            String url;
            if (mobileRegId != null)
            {
                method = Request.Method.PUT;
                url = getEndpointUrl(mobileRegId);
            }
            else
            {
                url = getEndpointUrl();
                method = Request.Method.POST;
            }
            JsonObjectRequest request = new JsonObjectRequest(method, url, jsonBody,
                    response -> {
                        Gson gson = new Gson();
                        // The cookie from the response becomes the mobile id. Later runs use it
                        // both to choose PUT and to skip registration entirely.
                        MobileRegistration mobileRegistration = gson.fromJson(response.toString(), MobileRegistration.class);
                        Globals.setMobileId(mContext, mobileRegistration.getCookie());
                        // The token is stored only after the server has accepted it.
                        Globals.setPushToken(mContext, fcmToken);
                        callback.onCompletion(true);
                    },
                    error -> {
                        // On an error only the foreground state ends. The callback is not called,
                        // so this run starts no alert fetch.
                        log.error("Error getting cookie:", error);
                        stopForeground(true);
                    }
            );
            // The request is sent asynchronously, so the response handlers can run after
            // onHandleIntent has returned.
            GlobalState.getInstance().addToRequestQueue(request);
        }
        catch (JSONException ex)
        {
            // When the body cannot be built, nothing is sent and the callback is never called.
            log.error(String.format("Failed to properly form the JSON request: %s", ex.getMessage()));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Notification notification = getNotification();
        // ensure we use a different id, so the progress shows
        int id = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
        // Called before any other work, to meet the startForegroundService requirement set up by
        // init.
        startForeground(id, notification);
        mContext = this;
        final boolean forceFetch = intent.getBooleanExtra("force-fetch-intent-extra", false);
        final String fcmToken = intent.getStringExtra(FCM_TOKEN);
        Globals.getPushToken(mContext);
        // A token passed in the intent means it changed, so it is registered even when a mobile id
        // already exists.
        if (fcmToken != null)
        {
            // The token changed, so register it with the server
            log.info("We received new fcm token, so lets register with the server");
            registerWithServer(fcmToken, (success) -> {
                if (success)
                {
                    GetAlertsService.init(mContext, forceFetch);
                    stopForeground(true);
                }
            });
        }
        else if (Globals.getMobileId(mContext) != null)
        {
            // A stored id means the device registered on an earlier run, so only the alert fetch
            // starts.
            log.info("We have an mrid, no need to register with server");
            GetAlertsService.init(mContext, forceFetch);
            stopForeground(true);
        }
        else	// Otherwise get a token and register the device with the server
        {
            log.info("This is likely a first run, so lets get an fcmToken and register with server");
            // The token arrives asynchronously and is then sent through the same registration and
            // success path as a passed-in token.
            FcmMessageHandler.getTokenFromGoogle(
                token -> registerWithServer(token, (success) -> {
                    if (success)
                    {
                        GetAlertsService.init(mContext, forceFetch);
                        stopForeground(true);
                    }
                } )
            );
        }
    }
}
