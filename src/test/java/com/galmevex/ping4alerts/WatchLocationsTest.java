/*
 * Drives the watch-location screens end to end under Robolectric. setUp registers a random id with
 * a fresh AlertsServer, empties the WatchLocation table, points the app's preferences at localhost
 * with that id, then opens MainActivity on the watch-location tab and waits for the list's cursor.
 * Tests seed data with stored, which writes the database row and, given a locationId, a matching
 * server entry, so both sides agree before the app reads them. openStartedScreen and save move
 * both activities through their lifecycles in the order a device uses, and the shadow geocoder's
 * static fields set what the address search finds.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.RefreshWatchLocationsEvent;
import com.galmevex.ping4alerts.utils.Globals;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AlertsServer;
import stubs.shadows.ShadowSupportMapFragment;

/**
 * Watch locations from the list screen (bottom-nav item of MainActivity) through the add/edit
 * screen and WatchLocationService to the server stand-in and the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatchLocationsTest.ShadowGeocoderWithResults.class)
public class WatchLocationsTest {

    /** The device geocoder: answers every name lookup with the addresses a test gives. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithResults {
        /**
         * Every lookup answers with this list; setting it to null makes lookups answer null
         * instead of a list, which the add test uses for a search that finds nothing.
         */
        static List<Address> results = Collections.emptyList();
        /**
         * volatile because lookups run off the test thread, and the add test spins on this counter
         * until a new lookup has started.
         */
        static volatile int lookups;

        /**
         * Makes Geocoder.isPresent() answer true, as on a device with a geocoding backend.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Returns at most max of the preset addresses: with three results and max 5 it returns all
         * three, with max 1 only the first.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            lookups++;
            // null is what a geocoder answers for no matches or no backend service.
            return results == null ? null : results.subList(0, Math.min(max, results.size()));
        }
    }

    private AlertsServer server;
    /**
     * Registered on the server and saved under Globals.MRID below, so the app and the server use
     * the same id, and onServer reads the server's entries under it.
     */
    private String reg;
    private ActivityController<MainActivity> main;
    /**
     * The fragment in MainActivity's container after the tab switch; its view holds the list, the
     * fab, the empty view and the swipe layout.
     */
    private WatchLocationFragment list;

    @Before
    public void setUp() throws Exception {
        server = AlertsServer.start();
        reg = UUID.randomUUID().toString();
        server.addRegistration(reg);
        // The database helper is static (FreshProcess drops it between tests), so empty the table.
        TableUtils.clearTable(MainActivity.getHelper().getConnectionSource(), WatchLocation.class);
        // Points the app at the local server through the serverIP setting; commit rather than
        // apply writes synchronously, so the values are in place before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_debug_settings", true).putString("serverIP", "localhost")
                .putBoolean(MainActivity.FIRST_TIME_PREF, false).putString(Globals.MRID, reg).commit();
        // setup() runs create through visible, so the bottom navigation exists when the tab is
        // switched.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.watch_location);
        // Fragment transactions commit later on the main looper, so the container holds the new
        // fragment only after waitFor has idled it.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WatchLocationFragment);
        list = (WatchLocationFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // Tests count list children, so they need the adapter's cursor loaded first.
        waitFor(() -> ((CursorAdapter) listView().getAdapter()).getCursor() != null);
    }

    /**
     * Polls done for up to 10 seconds of wall time, each pass running 10 ms of main-looper time
     * and then sleeping 20 ms so other threads can progress; the sleep sits in the update clause,
     * so the first check comes right away, and a timeout fails with the latest toast text in the
     * message.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return;
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
        }
    }

    private ListView listView() {
        return list.getView().findViewById(R.id.watchItemListView);
    }

    /**
     * The same DAO the app writes through, so tests read and seed its rows directly.
     */
    private static Dao<WatchLocation, Integer> dao() {
        return MainActivity.getHelper().getWatchLocationDao();
    }

    /**
     * Turns the checked SQLException into AssertionError so lambdas passed to waitFor, which
     * cannot throw checked exceptions, can call it.
     */
    private static List<WatchLocation> rows() {
        try {
            return dao().queryForAll();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private Map<String, JsonObject> onServer() {
        return server.watchedLocations().get(reg);
    }

    /** A location as the app stores it, also known to the server when locationId is given. */
    private WatchLocation stored(String name, String category, String locationId) throws Exception {
        WatchLocation location = new WatchLocation();
        location.setName(name);
        location.setCategory(category);
        // Five decimals, the form the app sends (the add test expects 40.74840,-73.98570); the
        // edit test reads these back as the marker and the camera target.
        location.setPosition("40.75000,-73.99000");
        location.setMapCenter("40.74000,-73.98000");
        location.setMapZoomLevel(15);
        location.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        location.setActive(true);
        // A blank 90x60 PNG, enough for the row to show a thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        location.setThumbnail(png.toByteArray());
        location.setLocationId(locationId);
        dao().create(location);
        // With a null id the row exists only in the database, as in the limit test; with an id the
        // server gets a matching entry, so edits and deletes find it there.
        if (locationId != null) {
            JsonObject json = new JsonObject();
            json.addProperty("id", locationId);
            json.addProperty("name", name);
            json.addProperty("category", category);
            json.addProperty("position", location.getPosition());
            // computeIfAbsent creates the registration's map the first time anything is stored for
            // it.
            server.watchedLocations().computeIfAbsent(reg, k -> new ConcurrentHashMap<>()).put(locationId, json);
        }
        return location;
    }

    /** Opens the screen the list started, with the list's activity paused and stopped as on a device. */
    private ActivityController<AddWatchLocationActivity> openStartedScreen() throws Exception {
        // Robolectric records the intent the fab or row click started instead of launching it, so
        // the screen is built from that intent here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddWatchLocationActivity.class.getName(), started.getComponent().getClassName());
        // The list's activity pauses before the new screen is created and stops only after that
        // screen is visible, the order a device uses when one activity opens over another.
        main.pause();
        ActivityController<AddWatchLocationActivity> add = Robolectric.buildActivity(AddWatchLocationActivity.class, started).create();
        // Saving needs the map, so the button is off until the map is ready, when editing too.
        assertFalse(add.get().findViewById(R.id.add_watch_btn).isEnabled());
        add.start().postCreate(null).resume().visible();
        main.stop();
        // The map comes through the map fragment's callback, so wait until the screen holds it
        // before any map assertion.
        waitFor(() -> add.get().mGoogleMap != null);
        return add;
    }

    /** Saves on the add screen and goes back to the list once the screen has finished. */
    private void save(ActivityController<AddWatchLocationActivity> add) throws Exception {
        add.get().findViewById(R.id.add_watch_btn).performClick();
        waitFor(() -> add.get().isFinishing());
        // Returning mirrors a device: the finishing screen pauses, the list's activity restarts
        // and resumes, then the finished screen stops and is destroyed.
        add.pause();
        main.restart().resume();
        add.stop().destroy();
    }

    @Test
    public void listShowsEachLocationWithItsCategoryAndThumbnailAndReloadsOnRefresh() throws Exception {
        View empty = list.getView().findViewById(R.id.empty_location_list_view);
        // The table was emptied in setUp, so the list starts on its empty view.
        assertEquals(View.VISIBLE, empty.getVisibility());

        stored("Home base", "Home", "5");
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeContainer);
        // Calls the swipe layout's private listener directly, as a pull-down would, without a
        // gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertFalse(swipe.isRefreshing());
        waitFor(() -> listView().getChildCount() == 1);
        View row = listView().getChildAt(0);
        assertEquals("Home base", ((TextView) row.findViewById(R.id.watch_item_name)).getText().toString());
        assertEquals("Home", ((TextView) row.findViewById(R.id.watch_location_category)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.category_image)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, row.findViewById(R.id.watch_location_thumbnail).getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        // The add screen posts this when it closes.
        WatchLocation noSnapshot = stored("School run", "School", "6");
        // With the thumbnail cleared in the database before the refresh, the second row has none
        // to show.
        noSnapshot.setThumbnail(null);
        dao().update(noSnapshot);
        list.mBus.post(new RefreshWatchLocationsEvent());
        waitFor(() -> listView().getChildCount() == 2);
        // The Home base row, reused for the location without a thumbnail, no longer shows one.
        int home = "Home base".equals(((TextView) listView().getChildAt(0).findViewById(R.id.watch_item_name)).getText()) ? 0 : 1;
        View reused = listView().getAdapter().getView(1 - home, listView().getChildAt(home), listView());
        assertEquals("School run", ((TextView) reused.findViewById(R.id.watch_item_name)).getText().toString());
        assertEquals(View.GONE, reused.findViewById(R.id.watch_location_thumbnail).getVisibility());
    }

    @Test
    public void fabAtTenLocationsShowsTheLimitDialog() throws Exception {
        // Exactly MAX_WATCHED_LOCATIONS local-only rows; at that count the fab shows the limit
        // dialog and starts no activity.
        for (int i = 0; i < WatchLocationFragment.MAX_WATCHED_LOCATIONS; i++) stored("Place " + i, "Other", null);
        list.getView().findViewById(R.id.fab).performClick();
        assertEquals("Too many watch locations", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void addFromTheFabStoresTheServersIdAndListsIt() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "350 5th Ave, New York");
        address.setLatitude(40.7484);
        address.setLongitude(-73.9857);
        // One match, so the search shows a single suggestion.
        ShadowGeocoderWithResults.results = Collections.singletonList(address);

        list.getView().findViewById(R.id.fab).performClick();
        ActivityController<AddWatchLocationActivity> add = openStartedScreen();
        AddWatchLocationActivity screen = add.get();
        View saveButton = screen.findViewById(R.id.add_watch_btn);
        // No spot is picked yet, so save stays off even with the map ready.
        assertFalse(saveButton.isEnabled());

        // Address search in the action bar: suggestions from the geocoder, a pick moves the camera.
        Menu menu = ReflectionHelpers.getStaticField(AddWatchLocationActivity.class, "mMenu");
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Setting the query without submitting runs the suggestion lookup as typing would.
        search.setQuery("350 5th", false);
        waitFor(() -> search.getSuggestionsAdapter() != null);
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        SearchView.SearchAutoComplete text = search.findViewById(R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The picked suggestion moves the camera onto its latitude, within 1e-6.
        assertEquals(40.7484, screen.mGoogleMap.getCameraPosition().target.latitude, 1e-6);
        // A longer query finds nothing: while its lookup is pending, the shown suggestion still
        // picks its own address; then the list empties.
        ShadowGeocoderWithResults.results = null;
        int lookups = ShadowGeocoderWithResults.lookups;
        search.setQuery("350 5th Avenue", false);
        while (ShadowGeocoderWithResults.lookups == lookups) Thread.sleep(20);
        Thread.sleep(100);
        // Moving the camera to 0,0 first shows that the click below moves it back to the address
        // already shown.
        screen.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(40.7484, screen.mGoogleMap.getCameraPosition().target.latitude, 1e-6);
        waitFor(() -> search.getSuggestionsAdapter().getCount() == 0);

        // A map click puts the single marker and is what turns save on.
        ShadowSupportMapFragment.clickMap(new LatLng(40.7484, -73.9857));
        assertTrue(saveButton.isEnabled());
        assertEquals(1, ShadowSupportMapFragment.getMarkers().size());
        ((TextView) screen.findViewById(R.id.watchName)).setText("Empire");
        Spinner category = screen.findViewById(R.id.watch_category);
        StringBuilder names = new StringBuilder();
        // Each entry is followed by a space, hence the trailing space in the expected text.
        for (int i = 0; i < category.getCount(); i++) names.append(category.getItemAtPosition(i)).append(' ');
        assertEquals("Home Work School Other ", names.toString());
        // Index 1 is Work, the category the server later receives.
        category.setSelection(1);
        // The selected view exists only after layout, so wait for it before reading its icon.
        waitFor(() -> category.getSelectedView() != null);
        assertNotNull(((ImageView) category.getSelectedView().findViewById(R.id.category_icon)).getDrawable());
        // The row saved below keeps this hybrid map type.
        menu.performIdentifierAction(R.id.map_menu_hybrid, 0);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, screen.mGoogleMap.getMapType());

        save(add);

        // This registration has only the new location, so the first value is it.
        JsonObject sent = onServer().values().iterator().next();
        assertEquals("Empire", sent.get("name").getAsString());
        assertEquals("Work", sent.get("category").getAsString());
        // The clicked 40.7484,-73.9857 is sent with five decimals: 40.74840,-73.98570.
        assertEquals("40.74840,-73.98570", sent.get("position").getAsString());
        WatchLocation row = rows().get(0);
        // The row keeps the id the server assigned rather than one made by the app.
        assertEquals(sent.get("id").getAsString(), row.getLocationId());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, row.getMapType());
        assertNotNull(row.getThumbnail());
        assertEquals("Successfully created Empire, pull down to refresh", ShadowToast.getTextOfLatestToast());
        waitFor(() -> listView().getChildCount() == 1);
        assertEquals("Empire", ((TextView) listView().getChildAt(0).findViewById(R.id.watch_item_name)).getText().toString());
    }

    @Test
    public void tappingARowEditsItOnTheServerAndInTheDatabase() throws Exception {
        stored("Office", "Work", "77");
        // refresh reloads the cursor after the direct insert into the table.
        list.refresh();
        waitFor(() -> listView().getChildCount() == 1);
        listView().performItemClick(listView().getChildAt(0), 0, listView().getItemIdAtPosition(0));
        ActivityController<AddWatchLocationActivity> edit = openStartedScreen();
        AddWatchLocationActivity screen = edit.get();
        TextView name = screen.findViewById(R.id.watchName);
        assertEquals("Office", name.getText().toString());
        assertEquals("Work", ((Spinner) screen.findViewById(R.id.watch_category)).getSelectedItem().toString());
        assertEquals("Update", ((TextView) screen.findViewById(R.id.add_watch_btn)).getText().toString());
        // Editing starts with a stored position, so save is on once the map is ready, though
        // openStartedScreen saw it off before that.
        assertTrue(screen.findViewById(R.id.add_watch_btn).isEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, screen.mGoogleMap.getMapType());
        LatLng marker = ShadowSupportMapFragment.getMarkers().get(0).getPosition();
        LatLng camera = screen.mGoogleMap.getCameraPosition().target;
        // Marker from the stored position 40.75000,-73.99000 within 1e-5; camera from the stored
        // map center 40.74,-73.98, and zoom 15 unchanged.
        assertEquals(40.75, marker.latitude, 1e-5);
        assertEquals(-73.99, marker.longitude, 1e-5);
        assertEquals(40.74, camera.latitude, 1e-9);
        assertEquals(-73.98, camera.longitude, 1e-9);
        assertEquals(15f, screen.mGoogleMap.getCameraPosition().zoom, 0);

        name.setText("New office");
        save(edit);

        // The edit goes to the existing id 77 rather than a new entry, and the database still
        // holds a single row with that id.
        assertEquals("New office", onServer().get("77").get("name").getAsString());
        List<WatchLocation> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("New office", rows.get(0).getName());
        assertEquals("77", rows.get(0).getLocationId());
        assertEquals("Successfully updated New office, pull down to refresh", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeDeletesOnTheServerAndLocallyAndUndoCreatesItAgain() throws Exception {
        stored("Gym", "Other", "42");
        list.refresh();
        waitFor(() -> listView().getChildCount() == 1);
        View row = listView().getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down at x 10, moves at 40 and 200 and an up at 300, 20 ms apart at the row's vertical
        // centre: a rightward swipe across the row.
        float y = row.getTop() + row.getHeight() / 2f;
        float[] xs = {10, 40, 200, 300};
        for (int i = 0; i < xs.length; i++) {
            // First event DOWN, last UP, the rest MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            listView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], y, 0));
        }

        // The delete reaches the database and shows the undo snackbar; wait for both.
        waitFor(() -> rows().isEmpty() && main.get().findViewById(R.id.snackbar_action) != null);
        assertFalse(onServer().containsKey("42"));
        assertEquals("Watch item Gym deleted.", ((TextView) main.get().findViewById(R.id.snackbar_text)).getText().toString());

        main.get().findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> rows().size() == 1);
        WatchLocation again = rows().get(0);
        assertEquals("Gym", again.getName());
        // Undo creates the location anew on the server, so its only key is the row's new id, which
        // need not be 42.
        assertEquals(onServer().keySet(), Collections.singleton(again.getLocationId()));
    }

    @Test
    public void longPressRemoveDeletesLocallyOn404AndKeepsTheRowOnOtherErrors() throws Exception {
        stored("Cabin", "Other", "91");
        stored("Lake", "Other", "92");
        // Lake stays in the database but not on the server, so the server answers its delete as
        // not found.
        onServer().remove("92");
        list.refresh();
        waitFor(() -> listView().getChildCount() == 2);

        removeByLongPress(1, "Lake");
        waitFor(() -> rows().size() == 1);
        assertEquals("Failed to find \"Lake\" on the server to delete, so deleting it locally", ShadowToast.getTextOfLatestToast());

        // Points the app at localhost port 1, so the next delete does not reach the server and the
        // row must stay.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverIP", "localhost:1").commit();
        // Waits for the list to drop Lake before the next long press targets position 0.
        waitFor(() -> listView().getChildCount() == 1);
        removeByLongPress(0, "Cabin");
        waitFor(() -> "Failed to delete watch location Cabin".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cabin", rows().get(0).getName());
        assertTrue(onServer().containsKey("91"));
    }

    /**
     * Holds the touch at the row's centre for one second of looper time, past the long-press
     * timeout, then checks the dialog names the row and confirms with the positive button.
     */
    private void removeByLongPress(int position, String name) {
        View row = listView().getChildAt(position);
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        listView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        listView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove \"" + name + "\" watch location?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
