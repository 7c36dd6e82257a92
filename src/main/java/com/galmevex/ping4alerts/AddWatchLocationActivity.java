/*
 * Screen for creating or editing a watch location on a Google map. onCreate reads an optional
 * WatchLocation from the intent, fills the name and category fields and requests the map.
 * onMapReady then either shows the stored marker or creates a new WatchLocation centred on the
 * user's stored position, and each map tap moves the single marker. The save button snapshots the
 * map into a thumbnail, copies form and camera state into the WatchLocation and posts an add or
 * update event on the Otto bus. A SuccessWatchLocationEvent, received only between onResume and
 * onPause, closes the screen; the menu adds a hybrid-map toggle and geocoder address search.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.P4D.uxActivity.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevex.ping4alerts.adapters.CategoryAdapter;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.events.RefreshWatchLocationsEvent;
import com.galmevex.ping4alerts.events.SuccessWatchLocationEvent;
import com.galmevex.ping4alerts.events.UpdateWatchLocationEvent;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.Globals;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddWatchLocationActivity extends AppCompatActivity implements OnMapReadyCallback
{
    static final Logger log = LoggerFactory.getLogger(AddWatchLocationActivity.class);
    /**
     * Static copy of this activity, set in onCreate and used by GeocoderTask as the context for
     * its suggestions adapter.
     */
    static Context mContext = null;

    ProgressDialog mProgressDialog;

    /// Google Map used to pick the watch location
    GoogleMap mGoogleMap;
    /**
     * Marker point that save writes as the position: set by a map tap, or from the stored location
     * when editing; null until one of these happens.
     */
    LatLng mMarkerPosition;
    /**
     * PNG bytes of the scaled map snapshot, stored as the location's thumbnail.
     */
    byte[] mMapImageBytes;

    EditText mNameOrDescription;
    Spinner mCategory;
	private CategoryAdapter mCategoryAdapter;
    ArrayAdapter<String> mArrayAdapter;

	/**
	 * Static, so onCreate, onMapReady and the snapshot callback share one object: the edited
	 * location from the intent, or a new one made in onMapReady. onDestroy resets it to null.
	 */
	static WatchLocation mWatchLocation;
	public static final float DEFAULT_ZOOM = 16;
    /**
     * Divisor for snapshot size, e.g. a 1080x1920 snapshot becomes a 360x640 thumbnail (integer
     * division).
     */
    public static final int REDUCTION_RATIO = 3;

    private SearchView mSearchView;
    private List<Address> mAddressMatches;
    private static final int MAX_GEO_RESULTS = 5;
    /**
     * A query must reach this length before geocoding starts, e.g. "Rome" searches but "Rom" does
     * not.
     */
    private static final int AUTO_SEARCH_SIZE = 4;
	/**
	 * Current map type, flipped by the hybrid menu item.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	private static Menu mMenu;
	@Inject
	protected Bus mBus;

	@Inject
	WatchLocationService watchLocationService;

    /**
     * Last tapped point, used to place the new marker.
     */
    private LatLng mDesiredLocation = null;

	private static Button mAddUpdateButton;
	/**
	 * Static activity reference used by the keyboard-hiding touch listeners from setupUI.
	 */
	private static Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_watch_locations);

        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(findViewById(R.id.parent));

		// mBus and watchLocationService are @Inject fields and are empty until this call; onResume
		// and the save path use mBus later.
		Injector.inject(this);

		mActivity = this;
        mProgressDialog  = new ProgressDialog(this);

		mCategory = findViewById(R.id.watch_category);

		// The spinner lists the category string array; getPosition later maps a stored category
		// name back to its index.
		mCategoryAdapter =  new CategoryAdapter(this,
                R.layout.category_spinner_row,
                getResources().getStringArray(R.array.watch_categories),
                null);

		mCategory.setAdapter(mCategoryAdapter);

        mContext = this;
        mMapImageBytes = null;
		mAddUpdateButton = findViewById(R.id.add_watch_btn);
		// A new location has no marker yet, so saving stays off until a map tap sets
		// mMarkerPosition. When editing, the stored position serves as the marker, so onMapReady
		// enables it once the map that saving needs exists.
		mAddUpdateButton.setEnabled(false);
		mNameOrDescription = findViewById(R.id.watchName);
		// A missing extra gives null, which selects new-location mode here and in onMapReady.
		mWatchLocation = (WatchLocation) getIntent().getSerializableExtra("WatchLocation");

		if(mWatchLocation != null)
		{
			mNameOrDescription.setText(mWatchLocation.getName());
			mCategory.setSelection(mCategoryAdapter.getPosition(mWatchLocation.getCategory()));

			mAddUpdateButton.setText(getString(R.string.title_modify_watch_location_activity));
		}
		else
		{
			// Same view as mAddUpdateButton; only the label differs between add and edit mode.
			Button btn = (Button)findViewById(R.id.add_watch_btn);
			btn.setText(getString(R.string.title_add_watch_location_activity));
		}

		// Get map instance
		if (mGoogleMap == null)
		{
			// getMapAsync calls onMapReady later, so mGoogleMap stays null until the map is ready.
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.watch_location_map);
			mapFragment.getMapAsync(this);
		}

		// Disabling the button before the asynchronous snapshot stops a second tap from posting a
		// duplicate event.
		mAddUpdateButton.setOnClickListener((View v) ->
        {
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("Adding watch location...");
			mProgressDialog.show();

			mAddUpdateButton.setEnabled(false);

			mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback()
			{
				Bitmap bitmap;

				@Override
				public void onSnapshotReady(Bitmap snapshot)
				{
					bitmap = snapshot;
					// Integer division by REDUCTION_RATIO shrinks each side to a third, with
					// filtering for smoother scaling.
					Bitmap thumbNailImage = Bitmap.createScaledBitmap(bitmap, snapshot.getWidth()/REDUCTION_RATIO,
																	  snapshot.getHeight()/REDUCTION_RATIO, true);
					try
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 has no effect.
						thumbNailImage.compress(Bitmap.CompressFormat.PNG, 100, out);
						mMapImageBytes = out.toByteArray();

						String nameOrDesc = (mNameOrDescription == null) ? "" : mNameOrDescription.getText().toString();

						mWatchLocation.setCategory(mCategory.getSelectedItem().toString());
						mWatchLocation.setName(nameOrDesc);
						mWatchLocation.setActive(true);

						// Locale.US keeps a dot as the decimal mark whatever the device locale,
						// e.g. "40.71280,-74.00600", with five decimals.
						mWatchLocation.setMapCenter(	   String.format(java.util.Locale.US,"%.5f,%.5f", mGoogleMap.getCameraPosition().target.latitude,
																														   mGoogleMap.getCameraPosition().target.longitude));
						mWatchLocation.setPosition(	       String.format(java.util.Locale.US,"%.5f,%.5f", mMarkerPosition.latitude,
												   																				  mMarkerPosition.longitude ));
						mWatchLocation.setMapZoomLevel( mGoogleMap.getCameraPosition().zoom);
						mWatchLocation.setThumbnail(mMapImageBytes);
						mWatchLocation.setMapType(mGoogleMap.getMapType());

						// A null or empty id means the location has not been stored yet, so it is
						// added; otherwise it is updated. The reply arrives as a
						// SuccessWatchLocationEvent.
						if((mWatchLocation.getLocationId() == null) || mWatchLocation.getLocationId().isEmpty())
						{
							// add the new watch
							mBus.post(new AddWatchLocationEvent(mWatchLocation));
						}
						else
						{
							// update the watch
							mBus.post(new UpdateWatchLocationEvent((mWatchLocation)));
						}
					}
					catch (Exception e)
					{
						// Any exception while building the thumbnail or filling the location is
						// logged and the progress dialog closed; no event is posted.
						log.error("Exception adding Watch Location:",  e);
						mProgressDialog.dismiss();
					}
				}
			});
        });

		View cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
		@Override
        public void onClick(View v)
            {
            // Closing the screen also triggers onDestroy, which posts a refresh event.
            finish();
            }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_watched_location_menu, menu);

		// The menu may be built before the map is ready, so the hybrid check mark is synced only
		// when a map exists.
		if (mGoogleMap != null)
		{
			MenuItem hybridItem = menu.findItem(R.id.map_menu_hybrid);
			hybridItem.setChecked(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
		}

		// Hook up address search when a geocoder is available
		if (Geocoder.isPresent())
		{
			MenuItem searchItem = menu.findItem(R.id.action_search);
			mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

			mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
			{
				@Override
				public boolean onSuggestionSelect(int position)
				{
					return false;
				}

				@Override
				public boolean onSuggestionClick(int position)
				{
					// position is the row index from onPostExecute, which matches the index in
					// mAddressMatches. Returning false lets SearchView carry on with its default
					// handling.
					if(!mAddressMatches.isEmpty())
					{
						LatLng       location = null;
						Address selectedAddress = mAddressMatches.get(position);

						location = new LatLng( selectedAddress.getLatitude(),
											   selectedAddress.getLongitude());


						if(mGoogleMap != null)
						{
							// newLatLng moves the camera and keeps the current zoom.
							CameraUpdate mapPosition = CameraUpdateFactory.newLatLng(location);

							mGoogleMap.animateCamera(mapPosition);
						}
					}

					return false;
				}
			});

			SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					// Invoked when a submit button is pressed.
					// In our case there is no submit button since the results are
					// presented via a dropdown list (where you would select a result).
										return true;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					if (!TextUtils.isEmpty(newText))
					{
						if(newText.length() >= AUTO_SEARCH_SIZE)
						{
							// Every change of at least AUTO_SEARCH_SIZE characters starts a new
							// geocoding task; each finished task replaces the suggestion list.
							new GeocoderTask().execute(newText);
						}
					}
					return true;   // this app handles the actions for search
				}
			};

			SearchView.OnCloseListener closeListener =  new SearchView.OnCloseListener()
			{
				@Override
				public boolean onClose()
				{
					// Clears the query without submitting it and collapses the view back to its
					// icon.
					mSearchView.setQuery("", false);
					mSearchView.setIconified(true);
					return false;
				}
			};

			mSearchView.setOnQueryTextListener(queryListener);
			mSearchView.setOnCloseListener(closeListener);
		}

		mMenu = menu;

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Posted on every destroy, including cancel, so the location list reloads; clearing the
		// static location stops a later launch from reusing it.
		mBus.post(new RefreshWatchLocationsEvent());
		mWatchLocation = null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		mGoogleMap = googleMap;
		mGoogleMap.getUiSettings().setCompassEnabled(true);
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mGoogleMap.setBuildingsEnabled(true);

		// Either fine or coarse permission enables the my-location layer; without one,
		// setMyLocationEnabled would throw a SecurityException.
		if((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
		   (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			mGoogleMap.setMyLocationEnabled(true);

        // Each tap clears all markers first, so at most one marker is shown, and enables saving
        // now that a position exists.
        mGoogleMap.setOnMapClickListener((LatLng desiredLocation) ->
		 {
			 mAddUpdateButton.setEnabled(true);
			 mGoogleMap.clear();

			 mDesiredLocation = desiredLocation;

			 String nameOrDesc = (mNameOrDescription == null) ? "" : mNameOrDescription.getText().toString();

			 mMarkerPosition = desiredLocation;
			 // The snippet shows the tapped coordinates to five decimals, e.g.
			 // "[40.71280,-74.00600]".
			 mGoogleMap.addMarker(new MarkerOptions().position(mDesiredLocation)
													 .title(nameOrDesc)
													 .snippet(String.format(java.util.Locale.US,"[%.5f,%.5f]", desiredLocation.latitude,
																											   desiredLocation.longitude))
													 .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		 });

		// Edit mode: restore the stored map type, marker, camera centre and zoom.
		if(mWatchLocation != null)
		{
			LatLng position = null;

			mGoogleMap.setMapType(mWatchLocation.getMapType());

			mMarkerPosition = mWatchLocation.getPositionLatLng();
			// The stored position counts as the marker, so saving is allowed without a new tap.
			mAddUpdateButton.setEnabled(true);
			mGoogleMap.addMarker(new MarkerOptions().position(mWatchLocation.getPositionLatLng())
													.title(mWatchLocation.getName())
													.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

			position = mWatchLocation.getMapCenterLatLng();
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, mWatchLocation.getMapZoomLevel()));
		}
		else  // whole new watch location
		{
			// A new WatchLocation with no id, so saving will post an AddWatchLocationEvent.
			mWatchLocation = new WatchLocation();

			// Start from the user's stored position, or the US centre if none is known.
			LatLng position = new LatLng(Globals.getUserLatitude(getApplicationContext()), Globals.getUserLongitude(getApplicationContext()));

			float zoomLevel = DEFAULT_ZOOM;

			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// A zero latitude or longitude is treated as no stored position.
			if((position.latitude == 0)|| (position.longitude == 0))
				position = Globals.US_GEOGRAPHIC_CENTER;

			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		final int id = item.getItemId();
		switch (id)
		{
			// The home button closes the screen the same way as cancel.
			case android.R.id.home:
			{
				finish();
			}
			break;

			case R.id.map_menu_hybrid:
				// Toggles between normal and hybrid: a checked item goes back to normal.
				if (item.isChecked())
				{
					item.setChecked(false);
					mapType = GoogleMap.MAP_TYPE_NORMAL;
				}
				else
				{
					item.setChecked(true);
					mapType = GoogleMap.MAP_TYPE_HYBRID;
				}

				mGoogleMap.setMapType(mapType);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only by the home case; the other cases return early.
		return true;
	}

	/**
	 * Runs the geocoder lookup off the UI thread, then builds the SearchView suggestions from the
	 * results on the UI thread.
	 */
	private class GeocoderTask extends AsyncTask<String, Void, List<Address>>
	{
		@Override
		protected List<Address> doInBackground(String... locationName)
		{
			// Creating an instance of Geocoder class
			Geocoder geocoder = new Geocoder(getBaseContext());
			// Starts empty so that an IOException leaves no matches instead of an older result
			// list. The shown list, mAddressMatches, is replaced only in onPostExecute.
			List<Address> addressMatches = new ArrayList<Address>();

			try
			{
				// Returns at most MAX_GEO_RESULTS matches for the typed text.
				addressMatches = geocoder.getFromLocationName(locationName[0], MAX_GEO_RESULTS);

			}
			catch(IOException e)
			{
				log.error("Error geocoding:", e);
			}
			return addressMatches;
		}

		@Override
		protected void onPostExecute(List<Address> addresses)
		{
			// Row counter written into the "_id" column, which cursor adapters need.
			int currentRow = 0;
			String[] from = new String[]{"Address"};
			int[] to = new int[]{R.id.text1};
			String[] columnNames = { "_id", "Address" };
			MatrixCursor cursor = new MatrixCursor(columnNames);
			StringBuilder sb = new StringBuilder();
			// The geocoder answers null when it has no matches or no backend service.
			mAddressMatches = (addresses == null) ? new ArrayList<Address>() : addresses;

			// One suggestion row per address, with its lines joined by spaces
			for (Address current : mAddressMatches)
			{
				// getMaxAddressLineIndex is -1 for an address with no lines, so the loop is
				// skipped and the row text is empty.
				for (int i = 0; i <= current.getMaxAddressLineIndex(); i++)
				{
					sb.append(current.getAddressLine(i)).append(" ");
				};

				cursor.newRow().add(currentRow).add(sb.toString());

				// Resets the builder so the next address starts a fresh row.
				sb.setLength(0);
				currentRow++;
			}

			// Binds the "Address" column to R.id.text1 in each suggestion row; flag 0 means no
			// automatic requery.
			SimpleCursorAdapter sca = new SimpleCursorAdapter(mContext,
					R.layout.search_list_item,
					cursor,
					from,
					to,0);

			mSearchView.setSuggestionsAdapter(sca);
	}
		   }

	@Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering here and registering in onResume means bus events reach this screen only
        // while it is in the foreground.
        mBus.unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

		mBus.register(this);
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
	}

	@Subscribe
	public void onSuccessWatchLocationEvent(SuccessWatchLocationEvent event)
	{
		// The dialog may already be gone, so it is dismissed only while still showing.
		if((mProgressDialog != null) && (mProgressDialog.isShowing()))
			mProgressDialog.dismiss();

		 // A refresh is posted here and again by onDestroy after finish.
		 mBus.post(new RefreshWatchLocationsEvent());
		 finish();
	}

	/**
	 * Walks the view tree recursively and gives every view except EditText a touch listener that
	 * hides the soft keyboard. The listener returns false, so the touch is still handled as usual.
	 */
	public void setupUI(View view)
	{
		// Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText))
		{
			view.setOnTouchListener((v,  event) ->
											{
												Globals.hideSoftKeyboard(mActivity);
												return false;
											});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View innerView = ((ViewGroup) view).getChildAt(i);

				setupUI(innerView);
			}
		}
	}
}
