/*
 * Bridges Firebase Cloud Messaging to the app's alert flow. getTokenFromGoogle fetches the
 * instance token and hands it to a callback. An incoming push either shows a sample notification
 * for test messages or starts a forced alert fetch, and a changed token triggers server
 * re-registration.
 */
package com.galmevex.ping4alerts.service;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcmMessageHandler extends FirebaseMessagingService
{
    private static final Logger log = LoggerFactory.getLogger(FcmMessageHandler.class);

    public static void getTokenFromGoogle(final OnToken callback)
    {
        // The callback runs only on success with a non-null result; on failure it is never called,
        // so the caller gets no signal.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((task -> {
            if (!task.isSuccessful()) {
                log.error("Failed to get FCM token");
                return;
            }

            final InstanceIdResult result = task.getResult();
            if (result != null) {
                final String token = result.getToken();
                log.info("Got FCM Registration token");
                callback.obtained(token);
            }
        }));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Context context = this.getApplicationContext();

        final Map<String, String> payload = remoteMessage.getData();
        final String classification = payload.get("classification");
        final String alertType = payload.get("alert_type");
        final String alertId = payload.get("alert_id_as_int");
        // Matches "test" in any case, e.g. "TEST".
        final boolean test = classification != null && classification.equalsIgnoreCase("test");

        // An empty classification counts as a test too, while a missing one (null) falls to the
        // alert fetch below.
        if ((classification != null && classification.isEmpty()) || test)
        {
            final String title = payload.get("some_message");
            // A non-empty some_message becomes the title; otherwise a fixed title is used.
            if (title != null && title.length() > 0) {
                NotificationUtils.createSampleNotification(context, title, "This is a test push notification from Acme Corp.");
            } else {
                NotificationUtils.createSampleNotification(context, "Test Push Notification", "This is a test push notification from Acme Corp.");
            }
        } else {
            log.info("Received FCM push: [" + classification + ", " + alertType + ", " + alertId + "]");

            // true forces the fetch, skipping the distance and time checks in GetAlertsService.
            GetAlertsService.init(context, true);
        }
    }

    @Override
    public void onNewToken(String token) {
        String storedToken = Globals.getPushToken(this);
        // Nothing is sent when no token was stored yet or the token is unchanged.
        if (storedToken != null && !storedToken.equals(token)) {
            ServerRegistrationService.init(this.getApplicationContext(), token);
        }
    }
}
