/*
 * Shows the user's stored position on a Google Map as a blue marker with latitude and longitude
 * text, and keeps the map type, traffic layer and zoom level across visits. onCreate registers the
 * activity as a shared-preference listener and requests the map asynchronously. onMapReady
 * configures the map, starts LocationSyncService when fine location permission is granted, and
 * applies the saved type and traffic settings. A change to the "CurrentLatitude" or
 * "CurrentLongitude" preference makes showCurrentPosition redraw the marker and move the camera.
 * onPause stores the map state in default shared preferences, and the instance-state methods carry
 * it through a Bundle.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.P4D.uxActivity.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentLocationMapActivity extends AppCompatActivity implements OnMapReadyCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger log = LoggerFactory
            .getLogger(CurrentLocationMapActivity.class);

    private GoogleMap mGoogleMap;
    private boolean showTraffic;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * These keys serve both the default shared preferences and the saved-instance Bundle, so both
     * storage paths read and write the same names.
     */
    private String MAP_ZOOM_LEVEL = "com.galmevex.ping4alerts.map_zoom_level";
    private String MAP_SHOW_TRAFFIC = "com.galmevex.ping4alerts.map_show_traffic";
    private String MAP_TYPE = "com.galmevex.ping4alerts.map_type";

    /**
     * Used when no zoom level has been stored yet.
     */
    private final float DEFAULT_ZOOM = 14.0f;


    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * Reads the position from Globals and the zoom last stored under MAP_ZOOM_LEVEL. The text
     * views update even when the map is not ready; only the marker and camera need mGoogleMap.
     */
    private void showCurrentPosition() {

        LatLng tempLatLng = new LatLng(Globals.getUserLatitude(getApplicationContext()), Globals.getUserLongitude(getApplicationContext()));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        float zoomLevel = preferences.getFloat(MAP_ZOOM_LEVEL, DEFAULT_ZOOM);

        TextView latitudeText = findViewById(R.id.curLat);
        TextView longitudeText = findViewById(R.id.curLng);

        latitudeText.setText("Lat: " + tempLatLng.latitude);
        longitudeText.setText("Lng: " + tempLatLng.longitude);

        if (mGoogleMap != null) {

            // Clearing first removes the previous marker, so repeated calls leave one marker. The
            // marker's title is the time of the redraw.
            mGoogleMap.clear();

            mGoogleMap.addMarker(new MarkerOptions()
                    .position(tempLatLng)
                    .title(java.text.DateFormat.getDateTimeInstance().format(new Date()))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tempLatLng, zoomLevel));

        } else {

            log.error("Show current position requested when Google Map not loaded in CurrentLocationMapActivity");

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.direction_map);

        mContext = this;

        if(getSupportActionBar()!=null) getSupportActionBar().setTitle("My Location");

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Paired with the unregister call in onDestroy; until then coordinate changes trigger
        // onSharedPreferenceChanged.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.current_location_map);

        // Check if we were successful in obtaining the map.
        if (mapFragment != null) {
            // onMapReady is called later, so mGoogleMap stays null until then, and the other
            // methods check for that.
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);

        // Set visibility of menu items
        menu.findItem(R.id.map_menu_display_map).setVisible(false);
        menu.findItem(R.id.map_menu_display_list).setVisible(false);

        // The menu can be built before the map is ready. Its check marks then stay at their menu
        // defaults until onMapReady has the menu built again.
        if (mGoogleMap != null) {
            menu.findItem(R.id.map_menu_traffic).setChecked(mGoogleMap.isTrafficEnabled());
            menu.findItem(R.id.map_menu_hybrid).setChecked(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops preference callbacks once the activity is gone, so showCurrentPosition is not
        // called on a destroyed activity.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap=googleMap;

        mGoogleMap.getUiSettings().setCompassEnabled(true);

        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);

        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);

        // With permission granted, the sync service starts, the stored position is drawn and the
        // my-location layer is enabled. Without it, a dialog appears: "OK" closes the activity,
        // while "Go To Permissions" opens this app's settings in a new task and leaves the
        // activity open. When the user comes back, onResume checks the permission again.
        if (ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Start the location sync service to retrieve the current position.
            LocationSyncService.init(this);

            showCurrentPosition();

            mGoogleMap.setMyLocationEnabled(true);

        } else {

            // Some of the location permissions have been turned off so we will display a message to the user.

            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog));
            alert.setTitle("Location Permissions Required");
            alert.setMessage("Location Permissions are turned off, and therefore your current location isn't mappable.");
            alert.setPositiveButton("OK", (dialog, id) -> {
                dialog.dismiss();
                finish();
            });

            alert.setNegativeButton("Go To Permissions", (dialog, id) -> {

                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))
                        .addCategory(Intent.CATEGORY_DEFAULT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                dialog.dismiss();

            });

            alert.create().show();

        }

        // Stores the zoom on every camera move, so the next showCurrentPosition animates to the
        // zoom the user last chose rather than resetting it.
        mGoogleMap.setOnCameraChangeListener(position -> {

            // Save the zoom level to the default shared preferences which means the user can save their chosen zoom level.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putFloat(MAP_ZOOM_LEVEL, position.zoom);
            editor.apply();

        });

        // These values come from what onPause last stored. The defaults are a normal map with
        // traffic off.
        mapType = mSharedPreferences.getInt(MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        showTraffic = mSharedPreferences.getBoolean(MAP_SHOW_TRAFFIC, false);

        mGoogleMap.setMapType(mapType);
        mGoogleMap.setTrafficEnabled(showTraffic);
        // Rebuilds the menu now that mGoogleMap is set, so the traffic and hybrid check marks
        // match the map.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items

        switch (item.getItemId()) {

            // If navigating up throws, the activity just finishes, so the user still leaves the
            // screen.
            case android.R.id.home:
                try {
                    // Navigate up.
                    NavUtils.navigateUpFromSameTask(this);
                } catch (Exception e) {
                    finish();
                    log.error("Error trying to navigate up from same task");
                }

                return true;

            // Only starts the sync service and does not redraw anything here. The redraw happens
            // in onSharedPreferenceChanged when the coordinate keys change.
            case R.id.map_menu_refresh:

                // check if we have fine location permission and get the current position if we do.
                if (ContextCompat
                        .checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Start the location sync service to retrieve current position.
                    LocationSyncService.init(this);
                }

                return true;

            case R.id.map_menu_hybrid:

                // The check mark stands for hybrid mode. For example, tapping an unchecked item
                // checks it and sets MAP_TYPE_HYBRID, and tapping it again goes back to
                // MAP_TYPE_NORMAL.
                if (item.isChecked()) {
                    // Turn off if already on
                    item.setChecked(false);
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                } else {
                    // Turn on if off
                    item.setChecked(true);
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                }

                if (mGoogleMap != null) {

                    // Set the map type.
                    mGoogleMap.setMapType(mapType);

                } else {

                    log.error("Null google map in CurrentLocationMapActivity");

                }

                return true;

            case R.id.map_menu_traffic:

                // Traffic on/off option selected

                showTraffic=!item.isChecked();

                // The new state is the opposite of the current check mark. For example, an
                // unchecked item becomes checked and turns on the traffic layer.
                item.setChecked(showTraffic);

                if (mGoogleMap != null) {

                    // Turn the traffic layer on or off.
                    mGoogleMap.setTrafficEnabled(showTraffic);

                } else {

                    log.error("Null google map in CurrentLocationMapActivity");

                }

                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mGoogleMap != null) {

            // Reads the state straight from the map rather than from the fields; onMapReady reads
            // it back on the next visit. apply() writes asynchronously.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putFloat(MAP_ZOOM_LEVEL, mGoogleMap.getCameraPosition().zoom);
            editor.putBoolean(MAP_SHOW_TRAFFIC, mGoogleMap.isTrafficEnabled());
            editor.putInt(MAP_TYPE, mGoogleMap.getMapType());
            editor.apply();

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs only if the map is already ready. Otherwise the Bundle values are skipped, and
        // onMapReady applies the shared-preference values instead.
        if (mGoogleMap != null) {

            showTraffic = savedInstanceState.getBoolean(MAP_SHOW_TRAFFIC);
            mGoogleMap.setTrafficEnabled(showTraffic);

            mapType = savedInstanceState.getInt(MAP_TYPE);
            mGoogleMap.setMapType(mapType);

            float zoom = savedInstanceState.getFloat(MAP_ZOOM_LEVEL, DEFAULT_ZOOM);

            // The camera centres on the stored position at the saved zoom, and moveCamera jumps
            // there without animation.
            LatLng tempLatLng = new LatLng(Globals.getUserLatitude(getApplicationContext()), Globals.getUserLongitude(getApplicationContext()));

            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tempLatLng, zoom));

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a permission granted in the settings screen takes effect on
        // return without recreating the activity.
        if (ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationSyncService.init(this);
            if(mGoogleMap!=null) mGoogleMap.setMyLocationEnabled(true);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGoogleMap != null) {

            float zoom = mGoogleMap.getCameraPosition().zoom;

            // Saves the mapType field rather than the map's own type. The field is kept in step by
            // onMapReady and the hybrid toggle.
            outState.putInt(MAP_TYPE, mapType);
            outState.putFloat(MAP_ZOOM_LEVEL, zoom);
            outState.putBoolean(MAP_SHOW_TRAFFIC, mGoogleMap.isTrafficEnabled());

        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Listener for changes to the shared preferences.
        if (Objects.equals(key, "CurrentLatitude") || Objects.equals(key, "CurrentLongitude")) {

            // Only the coordinate keys trigger a redraw. Zoom writes from the camera listener land
            // in the same preferences and are ignored here, so the camera animation does not start
            // itself again.
            showCurrentPosition();
        }


    }
}
