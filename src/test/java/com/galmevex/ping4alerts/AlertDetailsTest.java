/*
 * Robolectric tests of the alert details screen. Alerts are saved with AlertListTest.alert and
 * opened either the way the list does, with the stored alert as an extra, or the way a
 * notification does, with only its id. The tests check the text fields, the automatic and tapped
 * sound, cancelling the notification and marking the alert visited. They also check the shapes and
 * markers drawn on the stub map and the menu actions with their intents. setUp stores a current
 * location that both the map tests and the share of the camera rely on.
 */
package com.galmevex.ping4alerts;

import static com.galmevex.ping4alerts.AlertListTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AnonymousTipInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AlertsServer;
import stubs.shadows.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
public class AlertDetailsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This float location is where the user marker and the no-shapes camera are expected.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putFloat("CurrentLatitude", 40.7128f).putFloat("CurrentLongitude", -74.006f).commit();
    }

    private static AlertDetailsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs work the screen posted while starting.
        AlertDetailsActivity activity = Robolectric.buildActivity(AlertDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** As the list opens it: the alert read by its id, as a Serializable extra. */
    private AlertDetailsActivity open(AlertInfo alert) throws Exception {
        // Re-read from the database so the extra carries every stored field, including ones set
        // with update after the alert was created.
        AlertInfo stored = MainActivity.getHelper().getAlertInfoDao().queryForId(alert.get_id());
        return open(new Intent(app, AlertDetailsActivity.class).putExtra("AlertInfo", stored));
    }

    private static String text(AlertDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String nextService() {
        // Each call removes the intent it returns from the queue, so a second call answers whether
        // another service was started.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void detailsShowTheAlertAndPlayItsSoundOnceAndOnTap() throws Exception {
        AlertsServer.start();
        // Ends an hour from now; 1000 is the received value used only for ordering against other
        // alerts.
        AlertInfo alert = alert("Police activity", "public_safety", "high", 3600, 1000);
        alert.setIcon_url("https://localhost/images/info-icon.png");
        alert.setSound("https://localhost/sounds/siren.wav");
        // The icon and sound are set after the helper saved the alert, so they must be written
        // again for the screen to read them.
        MainActivity.getHelper().getAlertInfoDao().update(alert);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posts a notification under the alert's id so the test can see the screen cancel it.
        notifications.notify(alert.get_id(), new Notification());

        AlertDetailsActivity activity = open(alert);

        assertEquals("Alert Details", activity.getSupportActionBar().getTitle());
        assertEquals("Police activity", text(activity, R.id.d_txt_Title));
        assertEquals("Police activity body", text(activity, R.id.d_txt_DealText));
        assertEquals("Police activity agency", text(activity, android.R.id.title));
        assertEquals(CommonUtil.getDateTimeString(alert.getStart_at()), text(activity, R.id.time_received));
        // The alert ends in the future, so the expiry line reads as an end time rather than an
        // expired state.
        assertTrue(text(activity, R.id.expire_time).startsWith("Ends "));
        assertEquals("High", text(activity, R.id.txt_severity));
        assertFalse(activity.findViewById(R.id.scroll_up_fab).isShown());
        ImageView logo = activity.findViewById(R.id.img_Logo);
        // The logo comes from the local stub server off the main thread. Each round sleeps for
        // real so the loader can work, then advances the looper to deliver its result, and it
        // stops once the bitmap is 64 pixels wide. At most 100 rounds, about five seconds of real
        // time.
        for (int i = 0; i < 100 && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() != 64; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        // Opening the alert cancelled the notification that had its id.
        assertNull(shadowOf(notifications).getNotification(alert.get_id()));
        assertTrue(MainActivity.getHelper().getAlertInfoDao().queryForId(alert.get_id()).isVisited());

        // Exactly one sound service start on opening: the second poll finds the queue empty.
        assertEquals(PlayAlertService.class.getName(), nextService());
        assertNull(nextService());
        // Tapping the audio icon plays the sound again on demand.
        activity.findViewById(R.id.d_img_custom_audio).performClick();
        assertEquals(PlayAlertService.class.getName(), nextService());
        // Opening the same alert a second time starts no service, so the automatic sound plays
        // only on the first opening.
        open(alert);
        assertNull(nextService());
    }

    @Test
    public void aNotificationOpensItsOwnAlertAndAMissingOneItsDialog() throws Exception {
        AlertInfo first = alert("First", "info", "low", 3600, 1000);
        // A newer alert exists, so showing "First" proves the notification path opens the alert by
        // its id, not the latest one.
        alert("Latest", "info", "low", 3600, 2000);

        AlertDetailsActivity activity = open(new Intent(app, AlertDetailsActivity.class)
                .putExtra("FromNotification", true).putExtra("AlertID", first.get_id()));
        assertEquals("First", text(activity, R.id.d_txt_Title));

        // No alert has the id 999, so the screen shows its expired dialog instead of details.
        activity = open(new Intent(app, AlertDetailsActivity.class)
                .putExtra("FromNotification", true).putExtra("AlertID", 999));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sorry, that item has expired.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler run before checking that the screen is closing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapDrawsTheAlertsShapesWithTheUserAndWatchLocations() throws Exception {
        AlertInfo alert = alert("Street fair", "info", "low", 3600, 1000);
        // The polygon's geometry is given as an encoded string, the circle's as centre and radius
        // in metres, and the rectangle's as a list of coordinates. All three belong to this alert.
        MainActivity.getHelper().getGeometryInfoDao().create(new GeometryInfo("P", "_flwF~_xbM?g{Cg{Cg^?f{Cf{Cf^", alert));
        MainActivity.getHelper().getGeometryInfoDao().create(new GeometryInfo("C", "40.71280,-74.00600:800", alert));
        MainActivity.getHelper().getGeometryInfoDao().create(new GeometryInfo("R", "40.68400,-74.02600,40.69400,-74.01000", alert));
        WatchLocation home = new WatchLocation();
        home.setName("Home");
        home.setCategory("home");
        // The position is a "lat,lng" string; the watch location gives the second marker.
        home.setPosition("40.73,-73.99");
        MainActivity.getHelper().getWatchLocationDao().create(home);

        open(alert);

        // The P and R shapes give two polygons, and the second one has four points.
        assertEquals(2, ShadowSupportMapFragment.getPolygons().size());
        assertEquals(4, ShadowSupportMapFragment.getPolygons().get(1).getPoints().size());
        Circle circle = ShadowSupportMapFragment.getCircles().get(0);
        // The circle's centre comes from its parsed string as doubles, unlike the float-based user
        // location checked later.
        assertEquals(new LatLng(40.7128, -74.006), circle.getCenter());
        assertEquals(800, circle.getRadius(), 0);
        List<Marker> markers = ShadowSupportMapFragment.getMarkers();
        assertEquals(2, markers.size());
        // The first marker is the user's stored location, with its coordinates to five decimals in
        // the snippet and a default marker of hue 240.
        assertEquals("[40.71280,-74.00600] ", markers.get(0).getSnippet());
        assertEquals("defaultMarker:240.0", ShadowSupportMapFragment.iconOf(markers.get(0)));
        assertEquals("Home", markers.get(1).getTitle());
        // Each marker's icon is described by the stub map, here the drawable chosen for the "home"
        // category.
        assertEquals("resource:" + R.drawable.ic_home, ShadowSupportMapFragment.iconOf(markers.get(1)));
        // With shapes present the camera does not end at zoom 12.
        assertTrue(ShadowSupportMapFragment.getLastMap().getCameraPosition().zoom != 12);

        open(alert("No shapes", "info", "low", 3600, 2000));
        // With no shapes the camera sits on the stored location at zoom 10. The float literals
        // matter: the location is a float preference, and 40.7128 as a double would not equal the
        // widened float.
        assertEquals(new CameraPosition(new LatLng(40.7128f, -74.006f), 10, 0, 0), ShadowSupportMapFragment.getLastMap().getCameraPosition());
        // Still two markers, the user and the watch location, because neither depends on the
        // alert's shapes.
        assertEquals(2, ShadowSupportMapFragment.getMarkers().size());
    }

    @Test
    public void menuCallsShowsTheImageOpensMoreInfoSendsATipAndShares() throws Exception {
        AlertInfo alert = alert("Street fair", "info", "low", 3600, 1000);
        alert.setCall_in_number("212-555-0100");
        alert.setImage_url("https://localhost/images/info-map.png");
        alert.setMore_info_url("https://localhost/fair.html");
        // A saved anonymous-tip record that allows tips makes the send-tip item visible.
        AnonymousTipInfo tips = new AnonymousTipInfo();
        tips.setAllow(true);
        MainActivity.getHelper().getDao(AnonymousTipInfo.class).create(tips);
        alert.setAnonymous_tips(tips);
        MainActivity.getHelper().getAlertInfoDao().update(alert);
        // Registers an activity that takes plain-text ACTION_SEND so that the share has a target
        // to resolve.
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        AlertDetailsActivity activity = open(alert);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.menu_call, R.id.menu_show_image, R.id.menu_more_info, R.id.menu_send_tip}) {
            // Every optional item shows because the alert has a number, an image, a more-info page
            // and tips allowed.
            assertTrue(menu.findItem(id).isVisible());
        }

        shadowOf(activity).clickMenuItem(R.id.menu_call);
        // Each getNextStartedActivity call removes the intent it returns, so the next click's
        // intent is read fresh.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // The call item uses ACTION_VIEW with a tel: uri, which opens the dialer rather than
        // placing the call.
        assertEquals(Uri.parse("tel:212-555-0100"), call.getData());

        shadowOf(activity).clickMenuItem(R.id.menu_show_image);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), image.getComponent().getClassName());
        // The image screen gets the whole alert as a Serializable extra, not just the url.
        assertEquals("https://localhost/images/info-map.png", ((AlertInfo) image.getSerializableExtra("AlertDetails")).getImage_url());

        shadowOf(activity).clickMenuItem(R.id.menu_more_info);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://localhost/fair.html", page.getStringExtra("URL"));

        shadowOf(activity).clickMenuItem(R.id.menu_send_tip);
        Intent tip = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("Street fair", ((AlertInfo) tip.getSerializableExtra("AlertDetails")).getTitle());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Share goes through a chooser, and the real send intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_name) + ": Street fair", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the body, a blank line, then the more-info url.
        assertEquals("Street fair body\n\nFor more information visit https://localhost/fair.html", share.getStringExtra(Intent.EXTRA_TEXT));

    }

    @Test
    public void menuHidesWhatTheAlertLacks() throws Exception {
        AlertInfo alert = alert("Bare", "info", "low", 3600, 1000);
        // A one-character number and an empty more-info url both count as missing. With no image
        // url and no tip record, the image and tip items hide as well.
        alert.setCall_in_number("1");
        alert.setMore_info_url("");
        MainActivity.getHelper().getAlertInfoDao().update(alert);

        Menu menu = shadowOf(open(alert)).getOptionsMenu();
        for (int id : new int[] {R.id.menu_call, R.id.menu_show_image, R.id.menu_more_info, R.id.menu_send_tip}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // Share has no condition on the alert and always shows.
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
    }
}
