/*
 * Robolectric tests of the alert list in MainActivity. Alerts are saved through the app's DAO, the
 * activity is built once per test, and settle lets database loads and animations finish. Touches
 * are then fed to the pull-to-refresh container to test tap, long press, swipe and pull. Removal
 * is checked in the database as a deleted flag and undone through the snackbar. The list is
 * reloaded by pull, by the refresh broadcast and by the screen coming back.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.AgencyInfo;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.service.LocationSyncService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The h1000dp qualifier gives a tall screen so that every test's rows are laid out, because titles
 * and getChildAt see only attached rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AlertListTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;


    /** Saves an alert with the app's DAO; times are seconds from now. */
    static AlertInfo alert(String title, String type, String severity, long endsIn, long received) throws Exception {
        AgencyInfo agency = new AgencyInfo();
        agency.setName(title + " agency");
        AlertInfo alert = new AlertInfo();
        alert.setAgency(agency);
        alert.setTitle(title);
        alert.setBody(title + " body");
        alert.setAlert_type(type);
        alert.setSeverity(severity);
        // Times are in seconds. Start is ten minutes ago, so a negative endsIn gives an alert that
        // has already ended. The received value is stored as given and decides list order, larger
        // first.
        long now = System.currentTimeMillis() / 1000;
        alert.setStart_at(now - 600);
        alert.setEnd_at(now + endsIn);
        alert.setTimeReceived(received);
        // Every helper alert has a sound; tests that need a real one overwrite it and call update.
        alert.setSound("default");
        MainActivity.getHelper().getAlertInfoDao().create(alert);
        return alert;
    }

    static void settle() throws InterruptedException {
        // Each pass runs posted work and then sleeps for real so background threads can post their
        // results. The final idle advances the clock by a second for delayed work such as
        // animations.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the app as already run, so the test starts from the non-first-run path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.FIRST_TIME_PREF, false).commit();
    }

    private ListView list() throws Exception {
        // Built once per test; later calls only settle, which is how tests see data changed after
        // the first load.
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
        }
        settle();
        return activity.findViewById(R.id.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads only attached children, in screen order, so titles show what is drawn rather than
        // what the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.txt_Title));
        return titles;
    }

    private long time;

    /** A finger on the list's pull-to-refresh container, in its coordinates. */
    private void touch(int action, float x, float y) {
        // A down event takes the current uptime, and each later event is 20 ms after the previous
        // one. A ten-step drag therefore spans 200 ms.
        time = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : time + 20;
        activity.findViewById(R.id.swipeContainer).dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten evenly spaced moves. For example, dragging from y 20 to 700 advances 68 pixels per
        // step and ends exactly on the target.
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
    }

    private void press(View row, long millis) {
        // Aims at the row's centre, with the top taken relative to its parent list.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The hold decides the gesture: 50 ms acts as a tap, and 1500 ms is well past the system
        // long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(MotionEvent.ACTION_UP, x, y);
        // Gives the click or long-click handler time to run after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String snackbar() {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static boolean deleted(AlertInfo alert) throws Exception {
        // Removal only sets a flag on the stored row, which is how undo can bring it back.
        return MainActivity.getHelper().getAlertInfoDao().queryForId(alert.get_id()).isDeleted();
    }

    @Test
    public void listShowsAlertsInTheWindowNewestFirstWithExpiredOnesGreyed() throws Exception {
        // Expired alerts stay listed for 14 days; the value is stored as a string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.expired_alerts_key), "14").commit();
        long day = 86400;
        alert("Ended 15 days ago", "info", "low", -15 * day, 4000);
        alert("Ended 8 days ago", "info", "medium", -8 * day, 1000);
        alert("Middle", "info", "low", day, 2000);
        // Trace: the alert ended 15 days ago falls outside the window despite its highest received
        // value of 4000. The rest sort by received, 3000, 2000, 1000, giving Newest, Middle and
        // the one ended 8 days ago.
        alert("Newest", "public_safety", "high", day, 3000);

        ListView list = list();
        assertEquals(List.of("Newest", "Middle", "Ended 8 days ago"), titles(list));
        View newest = list.getChildAt(0), expired = list.getChildAt(2);
        assertEquals("High", text(newest, R.id.txt_severity));
        assertEquals("Newest agency", text(newest, R.id.txt_senderName));
        assertEquals("Expired", text(expired, R.id.txt_severity));
        int grey = app.getColor(R.color.expired_color);
        assertEquals(grey, ((TextView) expired.findViewById(R.id.txt_senderName)).getCurrentTextColor());
        // Only the expired row uses the grey colour; a live row's sender name does not.
        assertNotEquals(grey, ((TextView) newest.findViewById(R.id.txt_senderName)).getCurrentTextColor());
    }

    @Test
    public void pullToRefreshReloadsTheListAndStartsLocationSync() throws Exception {
        alert("First", "info", "low", 3600, 1000);
        ListView list = list();
        // Created after the first load, so only a reload can show it.
        alert("Second", "info", "low", 3600, 2000);
        // Drains the services started while opening the screen, so the last assertion sees only
        // what the refresh starts.
        while (shadowOf(app).getNextStartedService() != null) { }

        // A long downward pull from near the top is well beyond the distance that triggers a
        // refresh.
        drag(100, 20, 100, 700);
        touch(MotionEvent.ACTION_UP, 100, 700);
        SwipeRefreshLayout swipeContainer = activity.findViewById(R.id.swipeContainer);
        assertTrue(swipeContainer.isRefreshing());
        // The layout calls its listener when the spinner's view animation ends, which needs drawn frames.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipeContainer, "mListener").onRefresh();
        settle();

        // The reload picked up the alert added after the first load and kept newest-first order.
        assertEquals(List.of("Second", "First"), titles(list));
        assertFalse(swipeContainer.isRefreshing());
        assertEquals(LocationSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tapOpensTheDetailsAndABeachAlertItsPage() throws Exception {
        AlertInfo beach = alert("Swimming advisory", "beach", "medium", 3600, 1000);
        beach.setMore_info_url("https://localhost/beach.html");
        MainActivity.getHelper().getAlertInfoDao().update(beach);
        alert("Police activity", "public_safety", "high", 3600, 2000);
        ListView list = list();

        // The first row is the newer police alert, which opens the details screen with the alert
        // as an extra.
        press(list.getChildAt(0), 50);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Police activity", ((AlertInfo) details.getSerializableExtra("AlertInfo")).getTitle());

        // A beach alert opens its more-info page with its title instead of the details screen.
        press(list.getChildAt(1), 50);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://localhost/beach.html", page.getStringExtra("URL"));
        assertEquals("Swimming advisory", page.getStringExtra("Title"));
    }

    @Test
    public void longPressRemovesAfterAskingAndUndoRestores() throws Exception {
        AlertInfo keep = alert("Keep", "info", "low", 3600, 1000);
        AlertInfo remove = alert("Remove me", "info", "low", 3600, 2000);
        ListView list = list();

        // The first row is "Remove me", which has the larger received value; the long hold brings
        // up the confirm dialog.
        press(list.getChildAt(0), 1500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove \"Remove me\" alert?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(List.of("Keep"), titles(list));
        assertTrue(deleted(remove));
        assertFalse(deleted(keep));
        assertEquals("Alert Remove me deleted.", snackbar());
        // The snackbar's action is undo: it clears the flag and puts the row back in its sorted
        // place.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        assertEquals(List.of("Remove me", "Keep"), titles(list));
        assertFalse(deleted(remove));
    }

    @Test
    public void swipeRemovesTheRowAtOnceAndUndoRestoresIt() throws Exception {
        alert("Keep", "info", "low", 3600, 1000);
        AlertInfo swiped = alert("Swiped", "info", "low", 3600, 2000);
        ListView list = list();
        SwipeRefreshLayout swipeContainer = activity.findViewById(R.id.swipeContainer);
        View row = list.getChildAt(0);

        // A horizontal drag across nearly the whole width, 40 pixels into the first row.
        drag(20, row.getTop() + 40, list.getWidth() - 10, row.getTop() + 40);
        // While the row is being swiped the refresh container is disabled, so the pull gesture
        // cannot claim the horizontal move.
        assertFalse(swipeContainer.isEnabled());
        touch(MotionEvent.ACTION_UP, list.getWidth() - 10, row.getTop() + 40);
        settle();

        assertEquals(List.of("Keep"), titles(list));
        assertTrue(deleted(swiped));
        // Releasing the row enables pull-to-refresh again.
        assertTrue(swipeContainer.isEnabled());
        assertEquals("Alert Swiped deleted.", snackbar());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        // Undo restores the swiped row above Keep, by its larger received value.
        assertEquals(List.of("Swiped", "Keep"), titles(list));
    }

    @Test
    public void refreshBroadcastReloadsTheList() throws Exception {
        ListView list = list();
        // With no alerts the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_view).getVisibility());

        alert("Fetched", "info", "low", 3600, 1000);
        // The local broadcast alone triggers the reload, with no touch or restart.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AlertListFragment.REFRESH_ALERT_LIST_FILTER));
        settle();

        assertEquals(List.of("Fetched"), titles(list));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_view).getVisibility());
    }

    @Test
    public void aRemovedAlertStaysOffTheListWhenTheScreenComesBack() throws Exception {
        AlertInfo removed = alert("Removed", "info", "low", 3600, 2000);
        alert("Kept", "info", "low", 3600, 1000);
        ListView list = list();
        // Flagged directly in the database and announced by broadcast, not removed through the
        // list.
        removed.setDeleted(true);
        MainActivity.getHelper().getAlertInfoDao().update(removed);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AlertListFragment.REFRESH_ALERT_LIST_FILTER));
        settle();

        // Leaving the screen and returning reloads the list, and the flagged alert must not come
        // back, leaving one row.
        controller.pause().stop().restart().start();
        assertEquals(1, list.getAdapter().getCount());
    }
}
