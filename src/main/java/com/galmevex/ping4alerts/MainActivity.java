/*
 * Hosts the app's main screen: a bottom navigation bar swaps cached alert-list, watch-location and
 * settings fragments into one container, and a first-run onboarding dialog is shown on top of it.
 * On first launch the dialog's OK button leads to a location permission request.
 * onRequestPermissionsResult then either chains an activity-recognition request on Android 10 and
 * later or ends onboarding and starts location tracking, and falls back to server registration
 * when location is refused. Static getters hand out one shared database helper and image loader to
 * other screens. The injected event bus is registered in onResume and unregistered in onPause.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.P4D.uxActivity.R;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.galmevex.ping4alerts.jobs.DatabaseCleanJob;
import com.galmevex.ping4alerts.preferences.PreferencesFragment;
import com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.BitmapLruCache;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.Ln;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity {
	private static final Logger log = LoggerFactory.getLogger(MainActivity.class);
	/**
	 * True on API 29 and later, where the result handler asks for activity recognition separately.
	 * Below that level it treats background location and activity recognition as granted along
	 * with foreground location.
	 */
	public static final boolean requiresActivityAndBackgroundLocPerms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; // Android 10+

	/**
	 * These request codes let onRequestPermissionsResult tell the location request apart from the
	 * activity-recognition request.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 0;
	private static final int ACTIVITY_PERMISSION_REQUEST_CODE = 1;

	/**
	 * These are keys into the default shared preferences. FIRST_TIME_PREF is read with a default
	 * of true, so a fresh install counts as a first run.
	 */
	public static final String NOTIFIED_QUIET_HOURS_PREF = "com.galmevex.ping4alerts.notified_quiet_hours";
	public static final String DISPLAYED_QUIET_HOURS_PREF = "com.galmevex.ping4alerts.displayed_quiet_hours";
	public static final String FIRST_TIME_PREF = "com.galmevex.ping4alerts.first_time";
	public static final String RUNNING_AS_TEST = "com.galmevex.ping4alerts.running_as_test";

	private static DatabaseHelper databaseHelper = null;
	private static ImageLoader mImageLoader;

	private Context mContext;

	/**
	 * Filled by the injector call at the start of onCreate. onResume and onPause use it, so it
	 * must be set before the activity resumes.
	 */
	@Inject
	protected Bus eventBus;

	/**
	 * Fine and background location are asked for in one request, and the result handler accepts a
	 * grant of either entry.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };

	@TargetApi(Build.VERSION_CODES.Q)
	private String[] activityRecognitionPermission = { Manifest.permission.ACTIVITY_RECOGNITION };

	/**
	 * Set only by showOnboardingDialog. finishOnboarding dismisses it, relying on onCreate having
	 * shown it whenever FIRST_TIME_PREF was still true.
	 */
	private Dialog mOnboardingDialog;
	@Nullable private ActionBarDrawerToggle mDrawerToggle = null;

	/**
	 * Each fragment is created on first use and kept, so switching tabs reuses the same instance.
	 */
	@Nullable private AlertListFragment mAlertListFragment = null;
	@Nullable private PreferencesFragment mPreferencesFragment = null;
	@Nullable private WatchLocationFragment mWatchLocationFragment = null;

	private void displayLocationPermRequest() {
		// The dialog can't be cancelled, so Continue is its only exit. Continue starts the system
		// request whose answer arrives under LOCATION_PERMISSION_REQUEST_CODE.
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext)
				.setCancelable(false)
				.setTitle("Permissions Request")
				.setMessage(R.string.location_permission_explanation)

				.setPositiveButton("Continue", (dialog, i) -> {
					log.info("Requesting location permission now...");
					ActivityCompat.requestPermissions(this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
				});

		adb.create().show();
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private void displayPhysActivityPermRequest() {
		// Reached only when requiresActivityAndBackgroundLocPerms holds. Its answer arrives under
		// ACTIVITY_PERMISSION_REQUEST_CODE.
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext)
				.setCancelable(false)
				.setTitle("Permission Request")
				.setMessage(R.string.activity_recognition_permission_explanation)

				.setPositiveButton("Continue", (dialog, i) -> {
					log.info("Requesting activity recognition permission now...");
					ActivityCompat.requestPermissions(this, activityRecognitionPermission, ACTIVITY_PERMISSION_REQUEST_CODE);
				});

		adb.create().show();
	}

	private void displayUpgradeDialogs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean displayedQuietHours = mPrefs.getBoolean(DISPLAYED_QUIET_HOURS_PREF, false);
		boolean isFirstTime = mPrefs.getBoolean(FIRST_TIME_PREF, true);

		// Runs at most once, because both flags are written whether or not the dialog shows. A new
		// user, whose FIRST_TIME_PREF is still true, skips the deprecation notice and never sees
		// it later.
		if (!displayedQuietHours && ToggleQuietTimePreference.quietHoursDeprecated()) {
			if (!isFirstTime) {
				ToggleQuietTimePreference.getQuietHoursDeprecatedDialog(this).show();
			}

			mPrefs.edit().putBoolean(DISPLAYED_QUIET_HOURS_PREF, true).apply();
			mPrefs.edit().putBoolean(NOTIFIED_QUIET_HOURS_PREF, true).apply();
		}
	}

	private void finishOnboarding() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// The flag guard makes later permission results a no-op. The first pass clears the flag,
		// unlocks the orientation that showOnboardingDialog locked, and closes the dialog.
		if (mPrefs.getBoolean(FIRST_TIME_PREF, true)) {
			mPrefs.edit().putBoolean(FIRST_TIME_PREF, false).apply();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			mOnboardingDialog.dismiss();
		}
	}

	/**
	 * Database helper which created and upgrades the database and provides the DAOs for the app.
	 *
	 * @return The helper that will be used from now on.
	 */
	public static synchronized DatabaseHelper getHelper() {
		// Created lazily from the application context rather than an activity. The method is
		// synchronized, so concurrent first callers all get the same instance.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(GlobalState.getAppContext(), DatabaseHelper.class);
		}
		return databaseHelper;
	}

	public static synchronized ImageLoader getImageLoader() {
		// Built once over the app-wide request queue with a bitmap LRU cache, and shared by every
		// caller.
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(GlobalState.getInstance().getRequestQueue(), new BitmapLruCache());
		}
		return mImageLoader;
	}

	private void launchSettings() {
		if (mPreferencesFragment == null) {
			mPreferencesFragment = new PreferencesFragment();
		}

		// Skipped when settings are already on screen. Otherwise the back stack is popped first so
		// that tab switches don't pile up entries, and then the container content is replaced.
		if (!mPreferencesFragment.isVisible()) {
			getSupportFragmentManager().popBackStack();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.replace(R.id.container, mPreferencesFragment);
			transaction.commit();
		}
	}

	private void launchWatchLocations() {
		if (mWatchLocationFragment == null) {
			mWatchLocationFragment = new WatchLocationFragment();
		}

		// Unlike the other two tabs, this one checks isAdded rather than isVisible.
		if (!mWatchLocationFragment.isAdded()) {
			getSupportFragmentManager().popBackStack();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.replace(R.id.container, mWatchLocationFragment);
			transaction.commit();
		}
	}

	public static void loadTheme(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored theme is a string holding an AppCompatDelegate night-mode number, and
		// parseInt throws if it isn't numeric. For example, a stored follow-system value on a
		// device where PreferencesFragment reports no system dark theme becomes auto-battery
		// before it is applied.
		int mode = Integer.parseInt(prefs.getString(context.getString(R.string.theme_key),
				context.getString(R.string.theme_default_value)));

		if (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && !PreferencesFragment.supportsSystemDarkTheme()) {
			mode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
		}

		AppCompatDelegate.setDefaultNightMode(mode);
	}

	private void showAlertList() {
		if (mAlertListFragment == null) {
			mAlertListFragment = new AlertListFragment();
		}

		if (!mAlertListFragment.isVisible()) {
			getSupportFragmentManager().popBackStack();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.replace(R.id.container, mAlertListFragment);
			transaction.commit();
		}
	}

	private void showOnboardingDialog() {
		// A full-screen dialog. Orientation is locked just before it shows, and each exit path
		// restores sensor orientation.
		mOnboardingDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		// Returning true consumes every key, so only Back has an effect. Back closes the activity
		// without touching FIRST_TIME_PREF, so onboarding appears again on the next launch.
		mOnboardingDialog.setOnKeyListener((dialog, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mOnboardingDialog.dismiss();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				finish();
			}

			return true;
		});

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.product_overview, null);

		layout.findViewById(R.id.ok_button).setOnClickListener(v -> displayLocationPermRequest());
		// Cancel writes FIRST_TIME_PREF as true, so onboarding is shown again next launch, and
		// then closes the activity.
		layout.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(FIRST_TIME_PREF, true);
			editor.apply();
			mOnboardingDialog.dismiss();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			log.info("User cancelled onboarding screen.");

			finish();
		});

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mOnboardingDialog.addContentView(layout, params);

		TextView policy = layout.findViewById(R.id.policy);
		// Makes the links in the policy text tappable.
		policy.setMovementMethod(LinkMovementMethod.getInstance());

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mOnboardingDialog.show();
	}

	public void initializeApp() {
		try {
			DatabaseHelper databaseHelper = MainActivity.getHelper();
			if (databaseHelper != null) {
				// countOf is run only for its side effect of opening the database through the
				// helper before first use. A SQLException is logged, and it also skips the Play
				// Services check below.
				Dao alertsDao = databaseHelper.getAlertInfoDao();
				if (alertsDao != null) {
					/* Initializes database */
					alertsDao.countOf();
				}
			}
			Globals.verifyGooglePlayServices(this, mContext);
		} catch (SQLException e) {
			log.error("Error trying to fetch the count of alerts and details.", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection runs before super.onCreate, so eventBus is set before any later lifecycle
		// callback uses it.
		Injector.init(new RootModule(), this);
		super.onCreate(savedInstanceState);

		mContext = this;

		Fabric.with(this, new Crashlytics());
		// Crash reports are tagged with the device's mobile id from Globals.
		Crashlytics.setUserIdentifier(Globals.getMobileId(this));

		Globals.verifyGooglePlayServices(this, this);

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// On a first run, services wait for the permission results. On later runs, tracking starts
		// at once if fine location is granted, and server registration is used otherwise.
		if (mPrefs.getBoolean(FIRST_TIME_PREF, true)) {
			showOnboardingDialog();
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				log.info("Location permissions granted; starting location tracking...");
				Globals.initLocationTrackingServices(mContext);
			} else {
				log.info("Location permissions aren't granted; check registration service");
				ServerRegistrationService.init(mContext);
			}
		}

		// This is scheduled on every creation of the activity.
		DatabaseCleanJob.scheduleJob();

		setContentView(R.layout.main_activity);
		BottomNavigationView navView = findViewById(R.id.bottom_navigation);
		// Returning true marks every tapped item as selected, including ids the switch doesn't
		// handle.
		navView.setOnNavigationItemSelectedListener(item -> {
			int id = item.getItemId();

			switch (id) {
				case R.id.alert_list:
					showAlertList();
					break;
				case R.id.watch_location:
					launchWatchLocations();
					break;
				case R.id.settings:
					launchSettings();
					break;
			}

			return true;
		});

		// Runs only on a fresh start. After recreation the fragment manager restores the previous
		// fragment.
		if (savedInstanceState == null) {
			showAlertList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Ln.d("Unregister event bus");
		// Pairs with the register call in onResume, so the activity receives bus events only while
		// it is resumed.
		eventBus.unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		// An empty result means the request was interrupted. Nothing happens, and the onboarding
		// dialog stays open.
		if (grantResults.length > 0) {
			switch (requestCode) {
				case LOCATION_PERMISSION_REQUEST_CODE: {
					// A grant of either fine location (index 0) or background location (index 1)
					// counts. On Q and later, onboarding doesn't end here: it continues to the
					// activity-recognition request and ends in the ACTIVITY case. Below Q it ends
					// at once and tracking starts.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
						if (requiresActivityAndBackgroundLocPerms) {
							if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								log.info("Foreground and Background Location permissions were granted");
							} else {
								log.info("Foreground location permission was granted, but Background location permission was denied");
							}

							displayPhysActivityPermRequest();
						} else {
							log.info("Foreground Location permission was granted");
							log.info("Background location permission was automatically granted");
							log.info("Activity Recognition permission was automatically granted");

							finishOnboarding();

							log.info("Starting location tracking...");
							Globals.initLocationTrackingServices(mContext);
						}
					} else {
						// When location is refused, onboarding still ends and the app registers
						// with the server without tracking.
						finishOnboarding();

						log.info("Starting server registration...");
						ServerRegistrationService.init(mContext);
					}

					break;
				}

				case ACTIVITY_PERMISSION_REQUEST_CODE: {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
						log.info("Activity Recognition permission was granted");
					} else {
						log.info("Activity Recognition permission was denied");
						// If activity recognition is refused, 250 is stored under the geofence
						// radius key. Tracking starts either way.
						PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("geofence-radius-key", 250).apply();
					}

					finishOnboarding();

					log.info("Starting location tracking...");
					Globals.initLocationTrackingServices(mContext);

					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		eventBus.register(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// initializeApp runs only until the application reports itself initialized, while the
		// dialogs, permission check and theme run on every start.
		if (!((GlobalState) getApplication()).isInitialized()) {
			initializeApp();
		}

		displayUpgradeDialogs();
		requestPerms();
		loadTheme(getApplicationContext());
	}

	void requestPerms() {
		// Explanation dialogs appear only when Android says a rationale is due, which is after an
		// earlier denial. The first request comes from onboarding instead.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (requiresActivityAndBackgroundLocPerms && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACTIVITY_RECOGNITION)) {
					displayPhysActivityPermRequest();
				}
			}
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			displayLocationPermRequest();
		}
	}
}
