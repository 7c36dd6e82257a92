/*
 * Shows the details of one alert and maps its area. onCreate gets the alert either from a
 * serialized extra or, when opened from a notification, by looking up its integer id in the
 * database. It then fills the views, clears the alert's notification, plays a custom sound on the
 * first visit, saves the visited flag and asks for the map. The alertInfo field set there is
 * shared by the map callback, the options menu and the menu handlers, all of which run after
 * onCreate. If no alert is found, a dialog closes the activity.
 */
package com.galmevex.ping4alerts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.P4D.uxActivity.R;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertDetailsActivity extends AppCompatActivity implements
        OnMapReadyCallback {

	private static final Logger log = LoggerFactory.getLogger(AlertDetailsActivity.class);
	public TextView name;
	private NetworkImageView logo;
	/**
	 * The alert being shown. It stays null when the intent has no usable extra or id, or when the
	 * database lookup fails.
	 */
	private AlertInfo alertInfo;
	private ImageView severityIcon;
	private TextView severityLabel;
	/**
	 * Set to this in onCreate so the lambdas and the anonymous map listener can start activities
	 * and read stored user coordinates.
	 */
	Context mContext;

	/**
	 * The map fragment's root view, kept with its drawing cache enabled.
	 */
	public View mapView;

	/**
	 * Matches the severity text case-insensitively to an icon, label and colour. For example
	 * "HIGH" gives severity_high, "High" and severe_color, and any value other than high, medium
	 * or low is shown as "Expired". severityIcon and severityLabel must already be bound, which
	 * onCreate does before calling this.
	 */
	private void setSeverity(AlertInfo alert) {
		Resources res = GlobalState.getAppContext()
				.getResources();

		if (alert.getSeverity().equalsIgnoreCase("high")) {
			severityIcon.setBackgroundResource(R.drawable.severity_high);
			severityLabel.setText("High");
			severityLabel.setTextColor(res
					.getColor(R.color.severe_color));
		} else if (alert.getSeverity().equalsIgnoreCase("medium")) {
			severityIcon.setBackgroundResource(R.drawable.severity_medium);
			severityLabel.setTextColor(res
					.getColor(R.color.medium_color));
			severityLabel.setText("Medium");
		} else if (alert.getSeverity().equalsIgnoreCase("low")) {
			severityIcon.setBackgroundResource(R.drawable.severity_low);
			severityLabel
					.setTextColor(res
							.getColor(R.color.low_color));
			severityLabel.setText("Low");
		} else {
			severityIcon.setBackgroundResource(R.drawable.severity_none);
			severityLabel
					.setTextColor(res
							.getColor(R.color.expired_color));
			severityLabel.setText("Expired");
		}

	}

	/**
	 * A missing or empty icon URL, or a sample agency, leaves the default image in place:
	 * default_logo for the sample agency, blank_logo otherwise, with no click listener. Otherwise
	 * the URL is loaded through the shared image loader, and the logo is made visible even if that
	 * call throws.
	 */
	private void setupLogo(AlertInfo alertInfo) {
		// Display logo
		if (alertInfo.getIcon_url() == null
				|| alertInfo.getIcon_url().isEmpty()
                || alertInfo.getAgency().isSampleAgency()) {

			if (alertInfo.getAgency().isSampleAgency()) {
				logo.setDefaultImageResId(R.drawable.default_logo);
			} else {
				logo.setDefaultImageResId(R.drawable.blank_logo);
			}

			logo.setOnClickListener(null);

		} else {
			try {

				logo.setImageUrl(alertInfo.getIcon_url(),
						MainActivity.getImageLoader());

				logo.setVisibility(View.VISIBLE);

			} catch (Exception ex) {

				log.error("Error trying to read file", ex);

				logo.setVisibility(View.VISIBLE);

			}
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alert_details);
		mContext = this;

		MainActivity.getHelper().getGeometryInfoDao();

		// The flag picks the source: a serialized AlertInfo extra, or an id to look up in the
		// database.
		boolean fromNotification = getIntent().getBooleanExtra("FromNotification", false);

		if(!fromNotification) {

            alertInfo = (AlertInfo) getIntent().getSerializableExtra("AlertInfo");

        } else {
		    int id = getIntent().getIntExtra("AlertID", 0);
            // getIntExtra returns 0 when the extra is absent, so 0 is treated as no id and
            // alertInfo stays null.
            if(id != 0) {
                try {
                    alertInfo = MainActivity.getHelper().getAlertInfoDao().queryForId(id);
                } catch (SQLException ex) {

                    // A failed lookup is only logged, leaving alertInfo null so the expired dialog
                    // below is shown.
                    log.error("Error trying to locate the alert with ID:" + id);

                }
            }
        }

		// Every step in this branch dereferences alertInfo, which is why the null case is handled
		// separately at the end.
		if (alertInfo != null) {

			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {

				actionBar.setDisplayHomeAsUpEnabled(true);

				actionBar.setTitle("Alert Details");

				actionBar.setDisplayShowTitleEnabled(true);

				actionBar.setHomeButtonEnabled(true);
			}

			logo = findViewById(R.id.img_Logo);

            // Only non-sample agencies get their URL loaded, with blank_logo as both the
            // placeholder and the error image.
            if (alertInfo.getAgency().isSampleAgency()) {

                logo.setDefaultImageResId(R.drawable.default_logo);

            } else {

                logo.setDefaultImageResId(R.drawable.blank_logo);
                logo.setErrorImageResId(R.drawable.blank_logo);
                logo.setImageUrl(alertInfo.getIcon_url(), MainActivity.getImageLoader());

            }

			// These must be bound before setSeverity is called further down.
			severityIcon = findViewById(R.id.img_severity);
			severityLabel = (TextView) findViewById(R.id.txt_severity);

			TextView titleTv = (TextView) findViewById(R.id.d_txt_Title);
			TextView agencyNameTv = (TextView) findViewById(android.R.id.title);
			TextView bodyTv = (TextView) findViewById(R.id.d_txt_DealText);
			TextView dateTv = (TextView) findViewById(R.id.time_received);
			TextView expireTv = (TextView) findViewById(R.id.expire_time);

			final FloatingActionButton scrollUpButton = (FloatingActionButton) findViewById(R.id.scroll_up_fab);

			// Clear the alert's notification
			NotificationUtils.removeNotification(alertInfo.get_id());

			final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView1);

            // The floating button appears only once the content has scrolled away from the top,
            // and clicking it scrolls smoothly back to 0.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {

                int scrollY = scrollView.getScrollY();

                if (scrollY == 0) {
                    scrollUpButton.hide();
                } else {
                    scrollUpButton.show();
                }

            });

			ImageView transparentImage = (ImageView) findViewById(R.id.transparent_image);

			scrollUpButton.setOnClickListener(view -> scrollView.smoothScrollTo(0, 0));

			// Keep the scroll view from stealing touches meant for the map
			transparentImage.setOnTouchListener((v, event) -> {
                // On down and move the scroll view is told not to intercept, so a drag over the
                // map pans the map rather than the page. On up, interception is handed back to the
                // scroll view.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    default:
                        return true;
                }
            });

			// The end time is shown relative to now, with "Ended" or "Ends" chosen by whether the
			// alert has expired.
			String dateRange = CommonUtil.getRelativeDateTimeStringWithMinutes(mContext, alertInfo.getEnd_at());

			expireTv.setText((alertInfo.isExpired() ? "Ended " : "Ends ") + dateRange);

			dateTv.setText(CommonUtil.getDateTimeString(alertInfo
					.getStart_at()));

			agencyNameTv.setText(alertInfo.getAgency().getName());
			bodyTv.setText(alertInfo.getBody());
			titleTv.setText(alertInfo.getTitle());
			setSeverity(alertInfo);
			setupLogo(alertInfo);

			ImageView audioTv = (ImageView) findViewById(R.id.d_img_custom_audio);
			// Custom alert sound
			if (alertInfo.hasCustomSound()) {

			    // The sound plays automatically only while the alert is unvisited. Because visited
			    // is set and saved just below, a later opening stays silent unless the icon is
			    // tapped.
			    if(!alertInfo.isVisited()) {
                    PlayAlertService.init(mContext, Uri.parse(alertInfo.getSound()), true, null);
                }

				audioTv.setVisibility(View.VISIBLE);
				audioTv.setClickable(true);

				audioTv.setOnClickListener(view -> PlayAlertService.init(mContext,
                        Uri.parse(alertInfo.getSound()), true, null));

			} else {
				audioTv.setVisibility(View.GONE);
			}

			// Mark alert as visited
            alertInfo.setVisited(true);

			// Saves the visited flag. A failure is logged only, so the in-memory alert is still
			// marked visited for this screen.
			try {

				MainActivity.getHelper().getAlertInfoDao().update(alertInfo);
			} catch (SQLException e) {

				log.error("Error trying to update " + alertInfo.getTitle()
						+ " " + alertInfo.getAgency(), e);

			}

			// The map loads asynchronously, and onMapReady runs after onCreate returns, when
			// alertInfo is already set.
			Fragment myFragment = getSupportFragmentManager()
					.findFragmentById(R.id.alert_detail_map);

			((SupportMapFragment) myFragment).getMapAsync(this);

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.alert_detail_map);

			// getView can be null before the fragment's view exists, hence the check.
			mapView = fragment.getView();

			if(mapView != null) {
                mapView.setDrawingCacheEnabled(true);
            }

		} else {

            // This covers every way of reaching here with no alert: no extra, an id of 0, or a
            // failed lookup. The dialog cannot be cancelled, so "Ok", which finishes the activity,
            // is the only way out.
            AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage("Sorry, that item has expired.").setCancelable(false).setPositiveButton("Ok", (dialog1, which) -> ((Activity) mContext).finish()).create();

            dialog.show();
		}

	}

	/**
	 * Only inflates the menu. Which items are visible is decided in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.alert_details_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Centres first on the user's stored location at zoom 12. The shapes and markers are drawn in
	 * a one-shot camera-change listener, which then reframes the camera.
	 */
	@Override
	public void onMapReady(GoogleMap map) {

		// Start centered on the user's location

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				Globals.getUserLatitude(mContext), Globals
						.getUserLongitude(mContext)), 12.0f));

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

				boolean hasMapGeometry = false;

				LatLngBounds.Builder builder = new LatLngBounds.Builder();

				// Shape data depends on the type. "P" is an encoded path decoded into points, "C"
				// is "lat,lng:radius", and "R" is "lat1,lng1,lat2,lng2" for two opposite corners.
				for (GeometryInfo geo : alertInfo.getGeometryCollection()) {

					if (geo.getType().equalsIgnoreCase("P")) {
						PolygonOptions po = new PolygonOptions();

						po.fillColor(Globals.POLYGON_FILL_COLOR);
						po.strokeColor(Globals.POLYGON_STROKE_COLOR);
						po.strokeWidth(3.0f);

						ArrayList<LatLng> points = CommonUtil.decodePoly(geo
								.getShape_data());

						// An empty decoded path draws nothing and does not set hasMapGeometry.
						if (!points.isEmpty()) {

							for (LatLng p : points) {
								po.add(p);
								builder.include(p);
							}

							map.addPolygon(po);

							hasMapGeometry = true;
						}

					} else if (geo.getType().equalsIgnoreCase("C")) {

						// Shape data lacking ":" or "," throws ArrayIndexOutOfBoundsException, and
						// non-numeric parts throw NumberFormatException. Neither is caught in this
						// listener.
						hasMapGeometry = true;

						String centerLatLng = geo.getShape_data().split(":")[0];
						String lat = centerLatLng.split(",")[0];
						String lng = centerLatLng.split(",")[1];
						String radius = geo.getShape_data().split(":")[1];

						double latitude = Double.parseDouble(lat);

						double longitude = Double.parseDouble(lng);

						LatLng position = new LatLng(latitude, longitude);

						double circleRadius = Double.parseDouble(radius);

						map.addCircle(new CircleOptions()
								.center(position)
								.radius(circleRadius)
								.strokeWidth(3)
								.strokeColor(Globals.POLYGON_STROKE_COLOR)
								.fillColor(Globals.POLYGON_FILL_COLOR));

						// Worked example: "40.0,-75.0:500" gives centre (40.0,-75.0) and a radius
						// of 500 metres. That makes a diameter of 1000 for the bounding box, so
						// the whole circle fits in the final camera bounds.
						float diameter = (float) circleRadius * 2;

						LatLngBounds bounds = CommonUtil
								.boundsWithCenterAndLatLngDistance(position,
										diameter, diameter);
						builder.include(bounds.southwest);
						builder.include(bounds.northeast);

					} else if (geo.getType().equalsIgnoreCase("R")) {

						hasMapGeometry = true;

						String[] bound = geo.getShape_data().split(",");

						LatLng p1 = new LatLng(
								Double.parseDouble(bound[0]),
								Double.parseDouble(bound[1]));
						LatLng p2 = new LatLng(
								Double.parseDouble(bound[2]),
								Double.parseDouble(bound[3]));

						CommonUtil.addRectangle(map, p1, p2);

						// Including both corners is enough for the bounds to cover the whole
						// rectangle.
						builder.include(p1);
						builder.include(p2);

					}
				}

				// Adds a blue marker at the user's position. Its title is the current date and
				// time, and its snippet is the coordinates to five decimals in US format, so
				// 40.123456, -75.0 gives "[40.12346,-75.00000] ".
				LatLng currentLocationLatLng = new LatLng(
						Globals.getUserLatitude(mContext),
						Globals.getUserLongitude(mContext));

				String markerLatLng = "[" + String.format(Locale.US, "%.5f", currentLocationLatLng.latitude) + ","
						+ String.format(Locale.US, "%.5f", currentLocationLatLng.longitude) + "] ";

                map.addMarker(new MarkerOptions()
                        .position(currentLocationLatLng)
                        .title(DateFormat.getDateTimeInstance().format(new Date()))
                        .snippet(markerLatLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                try {

                    // Adds one marker for each stored watch location, using its category icon,
                    // with an empty title when the name is null. A database error is logged, and
                    // the camera step below still runs.
                    for (WatchLocation location : MainActivity.getHelper().getWatchLocationDao().queryForAll()) {

                        map.addMarker(new MarkerOptions()
                                .position(location.getPositionLatLng())
                                .title((location.getName() != null ? location.getName() : ""))
                                .snippet(location.getCategory())
                                .icon(BitmapDescriptorFactory.fromResource(location.getCategoryIcon())));

                    }
                } catch (SQLException e) {

                    log.error("Error adding watched location marker", e);
                }

				// builder.build() throws when no point was included. hasMapGeometry is true only
				// after a circle or rectangle, or a non-empty path, has added points, so the call
				// is safe here. The 50-pixel padding keeps shapes off the screen edges.
				if (hasMapGeometry) {

					LatLngBounds areaInViewBounds = builder.build();

					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							areaInViewBounds, 50);

					map.moveCamera(cu);

				} else {
					// With no drawable area, the camera zooms to 10 on the user's location
					// instead.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(currentLocationLatLng.latitude,
									currentLocationLatLng.longitude), 10.0f));
				}

				// Removing the listener makes the drawing happen once. Without it, every later
				// camera change would add the shapes and markers again.
				map.setOnCameraChangeListener(null);

			}
		});
	}

	/**
	 * Cases that break out of the switch fall through to the final return of true, and unknown
	 * items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button

		case android.R.id.home:
			// Up navigation can throw, for example when no parent activity is declared. The
			// fallback broadcasts a refresh to the alert list and finishes.
			try {
				NavUtils.navigateUpFromSameTask(this);
			} catch (Exception ex) {
				final Intent argumentIntent = new Intent(AlertListFragment.REFRESH_ALERT_LIST_FILTER);
				LocalBroadcastManager.getInstance(GlobalState.getAppContext()).sendBroadcast(argumentIntent);
				finish();

				log.error("Error trying to navigate up from same task", ex);
			}
			return true;

		case R.id.menu_call:

			// The number is dialled through a "tel:" URI with ACTION_VIEW.
			if (alertInfo.getCall_in_number() != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("tel:" + alertInfo.getCall_in_number())));
			}

			return true;

		case R.id.menu_show_image:

			// The whole alert is passed under "AlertDetails", as it is for the tip screen.
			Intent imageIntent = new Intent(mContext,
					ShowImageActivity.class);
			imageIntent.putExtra("AlertDetails", alertInfo);
			mContext.startActivity(imageIntent);

			break;

		case R.id.menu_more_info:
			try {

				if (alertInfo != null) {
					// WebActivity receives both the URL and the alert title as its extras.
					final String url = alertInfo.getMore_info_url();

					final Intent intent = new Intent(mContext,
							WebActivity.class);

					intent.putExtra("URL", url);
					intent.putExtra("Title", alertInfo.getTitle());
					mContext.startActivity(intent);
				}

			} catch (Exception ex) {

				log.error("Error trying to display more information", ex);

			}
			break;

		case R.id.menu_send_tip:

			try {
				Intent sendTip = new Intent(mContext, SendTipActivity.class);
				sendTip.putExtra("AlertDetails", alertInfo);
				this.startActivity(sendTip);
			} catch (Exception ex) {

				log.error("Error trying to launch sendTip", ex);

			}

			break;

		case R.id.menu_share:
			// The subject is the app name plus the alert title. The text is the body, followed by
			// the more-info link when there is one.
			String subject = this.getResources().getString(R.string.app_name) + ": " + alertInfo.getTitle();

			String extraText = alertInfo.getBody() + "\n\n";
			if (alertInfo.getMore_info_url() != null) {
				extraText += "For more information visit "
						+ alertInfo.getMore_info_url();
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			Intent chooser = Intent.createChooser(sendIntent, this
					.getResources().getString(R.string.share_alert_text));

			// The chooser is started only if some activity can handle the plain-text send intent.
			if (sendIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(chooser);
			}

			break;
		default:

			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * An item is shown and enabled only when its value is non-null and longer than one character,
	 * so a one-character URL or number hides it. Send tip depends on the anonymous-tips setting
	 * allowing tips. With no alert, every item stays as inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (alertInfo != null) {
			// Show more info icon
			if (alertInfo.getMore_info_url() != null
					&& alertInfo.getMore_info_url().length() > 1) {
				menu.findItem(R.id.menu_more_info).setEnabled(true);
				menu.findItem(R.id.menu_more_info).setVisible(true);
			} else {
				menu.findItem(R.id.menu_more_info).setEnabled(false);
				menu.findItem(R.id.menu_more_info).setVisible(false);
			}

			// Show Image menu item
			if (alertInfo.getImage_url() != null
					&& alertInfo.getImage_url().length() > 1) {
				menu.findItem(R.id.menu_show_image).setVisible(true);
				menu.findItem(R.id.menu_show_image).setEnabled(true);
			} else {
				menu.findItem(R.id.menu_show_image).setVisible(false);
				menu.findItem(R.id.menu_show_image).setEnabled(false);
			}

			// Call button
			if (alertInfo.getCall_in_number() != null
					&& alertInfo.getCall_in_number().length() > 1) {
				menu.findItem(R.id.menu_call).setEnabled(true);
				menu.findItem(R.id.menu_call).setVisible(true);
			} else {
				menu.findItem(R.id.menu_call).setEnabled(false);
				menu.findItem(R.id.menu_call).setVisible(false);
			}

			// Send tip menu item
			if (alertInfo.getAnonymous_tips() != null
					&& alertInfo.getAnonymous_tips().isAllow()) {
				menu.findItem(R.id.menu_send_tip).setEnabled(true);
				menu.findItem(R.id.menu_send_tip).setVisible(true);
			} else {
				menu.findItem(R.id.menu_send_tip).setEnabled(false);
				menu.findItem(R.id.menu_send_tip).setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
}
