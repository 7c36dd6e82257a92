package com.galmevex.ping4alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.P4D.uxActivity.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.galmevex.ping4alerts.adapters.WatchListCursorAdapter;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.events.ErrorWatchLocationEvent;
import com.galmevex.ping4alerts.events.RefreshWatchLocationsEvent;
import com.galmevex.ping4alerts.events.SuccessWatchLocationEvent;
import com.galmevex.ping4alerts.service.WatchLocationService;
import com.galmevex.ping4alerts.utils.CursorWithDeletedItems;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.Ln;
import com.galmevex.ping4alerts.utils.SimpleCursorLoader;
import com.galmevex.ping4alerts.utils.SwipeDismissListViewTouchListener;
import com.galmevex.ping4alerts.utils.WatchItemUndoToken;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the saved watch locations through loader id 1, which is shared by initLoader and every
 * restartLoader call below. Rows can be removed by swipe or long press, and a delete can be undone
 * from the snackbar. Results arrive as Otto bus events while the fragment is between onCreate and
 * onDestroy.
 */
public class WatchLocationFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static Logger log = LoggerFactory.getLogger(WatchLocationFragment.class);
    protected static PreparedQuery<AlertInfo> mQuery;
    private static DatabaseHelper databaseHelper;
    private static WatchLocation mWatchLocation;
    @Inject
    protected Bus mBus;
    static Context mContext = null;
    /**
     * The check in addNewLocation is a strict "<", so the 10th location may be added and the 11th
     * is refused.
     */
    public static final int MAX_WATCHED_LOCATIONS = 10;
    private WatchListCursorAdapter mAdapter;
    private ListView mListView;
    private Snackbar snackbar;
    private SwipeRefreshLayout swipeContainer;

    @Inject
    WatchLocationService watchLocationService;
    // Dummy cursor for initial bind
    private Cursor initialCursor = null;

    private void addNewLocation() {
        // With 9 stored rows the add screen opens; with 10 the limit dialog is shown instead.
        Cursor watchItems = MainActivity.getHelper().getAllWatchItems();
        boolean newLocationAllowed = watchItems.getCount() < MAX_WATCHED_LOCATIONS;
        watchItems.close();

        if (newLocationAllowed) {

            Intent addLocationIntent = new Intent(mContext, AddWatchLocationActivity.class);
            mContext.startActivity(addLocationIntent);
        } else {

            // Limit reached: tell the user
            new AlertDialog.Builder(mContext).setTitle(getString(R.string.watch_location_count_exceeded_title))
                    .setMessage(getString(R.string.watch_location_count_exceeded))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * Created lazily on first use and kept in a static field. It reads the static mContext, so the
     * first call must come after onCreateView has set that field.
     */
    private static DatabaseHelper getHelper() {

        if (databaseHelper == null) databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        return databaseHelper;
    }

    /**
     * Returns null if the query throws. The loader then delivers null, and swapping in a null
     * cursor leaves the list showing its empty view.
     */
    private static Cursor getWatchItems() {

        Cursor watchItems = null;

        try {

            // Generic watch item cursor fetcher
            watchItems = getHelper().getAllWatchItems();

            // Touch the count so the query runs here in the background
            if (watchItems != null) watchItems.getCount();
        } catch (Exception e) {

            log.error("Exception loading in background", e);
        }

        return watchItems;
    }


    /**
     * The row is deleted before the add event is posted. If the delete throws, no add event is
     * posted, but the list is still reloaded.
     */
    private void undo(Parcelable undoToken) {

        // Remove the item that was marked as "deleted" and set it "active" again, null the locationId
        mWatchLocation = ((WatchItemUndoToken) undoToken).getWatchLocationInfo();

        try {

            MainActivity.getHelper().getWatchLocationDao().delete(mWatchLocation);
            mWatchLocation.setActive(true);
            mWatchLocation.setLocationId(null);
            mBus.post(new AddWatchLocationEvent(mWatchLocation));
        } catch (SQLException sqlException) {


            log.error("Error trying to undo item " + mWatchLocation.getName());
        }

        // Push update
        refresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the activity's loader manager, so id 1 is scoped to the activity, not to this
        // fragment.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Contribute to the options menu
        setHasOptionsMenu(true);
        // Get dagger injection ready
        Injector.inject(this);
        mBus.register(this);
        mBus.register(watchLocationService);
    }

    /**
     * Watch item cursor loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The helper passed here is ignored by WatchListCursorLoader; loading goes through the
        // static getWatchItems.
        return new WatchListCursorLoader(mContext, getHelper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fragment_watch_locations, container, false);

        // Static field, so each new view of this fragment overwrites it for every static helper
        // above.
        mContext = getActivity();
        snackbar = Snackbar.make(viewRoot, "UNUSED TEXT", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));

        // Set up list adapter using dummy cursor for initial binding
        mAdapter = new WatchListCursorAdapter(mContext, initialCursor, true);

        mListView = viewRoot.findViewById(R.id.watchItemListView);
        // Shown when there are no items in the list
        mListView.setEmptyView(viewRoot.findViewById(R.id.empty_location_list_view));
        // Set layout on SwipeRefreshLayout
        swipeContainer = viewRoot.findViewById(R.id.swipeContainer);
        // Pull down reloads the list
        swipeContainer.setOnRefreshListener(() -> {

            // The indicator is cleared right after the loader restarts, not when the new cursor
            // arrives.
            refresh();
            // This must be set back to false to end the "refresh" indicator
            swipeContainer.setRefreshing(false);
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);

        // Set long click listener on each row
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {

            // Build the confirmation dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog));
            TextView nameView = view.findViewById(R.id.watch_item_name);
            String watchLocationName = nameView.getText().toString();

            // Default
            String message = "Remove watch location?";

            if (watchLocationName != null && !watchLocationName.isEmpty()) {

                // Expand includes name
                message = "Remove \"" + watchLocationName + "\" watch location?";
            }

            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle("Remove Watch Location");
            alertDialogBuilder.setCancelable(false);

            // Configure positive/negative button click handlers
            alertDialogBuilder.setPositiveButton("REMOVE", (dialog, which) -> {

                mAdapter.remove(mAdapter.getItem(position));
                refresh();
                dialog.dismiss();
            });

            alertDialogBuilder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());

            // Create alert dialog from the builder:
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Show the alert
            alertDialog.show();

            // The long click is consumed
            return true;
        });

        mListView.setOnItemClickListener((parent, view, position, id) -> {

            // Lookup real data and show the detail
            try {

                // The list row id is used directly as the DAO primary key, narrowed to int.
                WatchLocation watchLocation = MainActivity.getHelper().getWatchLocationDao().queryForId((int) id);

                // Create intent to launch wizard
                Intent editWatchLocationIntent = new Intent(view.getContext(), AddWatchLocationActivity.class);

                // Set intent extra based on data to be edited
                editWatchLocationIntent.putExtra("WatchLocation", watchLocation);
                // Launch edit intent
                startActivity(editWatchLocationIntent);
            } catch (SQLException sqlException) {

                log.error("Error getting details for alert", sqlException);
            }
        });

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {

                    @Override
                    public boolean canDismiss(int position) {

                        // Every row can be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {

                        // Positions arrive in descending order, so removing the higher ones first
                        // keeps the lower indices valid.
                        for (int position : reverseSortedPositions)
                            mAdapter.remove(mAdapter.getItem(position));

                        // The positions are flipped to ascending order before being passed to
                        // CursorWithDeletedItems; for example, {5, 2} becomes {2, 5}.
                        CursorWithDeletedItems.reverseArray(reverseSortedPositions);
                        mAdapter.swapCursor(new CursorWithDeletedItems(mAdapter.getCursor(), reverseSortedPositions));
                    }

                    @Override
                    public void onStartDismiss(boolean state) {

                        // Toggle swipe to refresh
                        swipeContainer.setEnabled(!state);
                    }
                });

        mListView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        mListView.setOnScrollListener(touchListener.makeScrollListener());
        FloatingActionButton fab = viewRoot.findViewById(R.id.fab);

        fab.setOnClickListener(view -> addNewLocation());

        return viewRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mBus.unregister(this);
        mBus.unregister(watchLocationService);
    }

    /*****
     * Otto event handlers
     * <p>
     * Subscribe to onErrorWatchLocation
     */
    @Subscribe
    public void onErrorWatchLocation(ErrorWatchLocationEvent event) {

        Ln.e(event.getMessage());
        // Error in create
        Toast.makeText(mContext, event.getMessage(), Toast.LENGTH_LONG).show();

        // To force refresh on error...may slow things down
        refresh();
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * The application should at this point remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's reference to the loader's cursor once the loader is reset.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*****
     * Otto event handlers
     * <p>
     * Subscribe to on RefreshLocations
     */
    @Subscribe
    public void onRefreshWatchLocations(RefreshWatchLocationsEvent event) {
        // Reset the read content
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both objects are registered in onCreate, so their handlers are subscribed when the
        // refresh event is dispatched.
        mBus.post(new RefreshWatchLocationsEvent());
        // Reload the watch items
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }

    /*****
     * Otto event handlers
     * <p>
     * Subscribe to onSuccessWatchLocation
     */
    @Subscribe
    public void onSuccessWatchLocation(SuccessWatchLocationEvent event) {

        // On a delete, the snackbar's undo action holds this event's token until it is pressed or
        // the snackbar closes.
        if (event.getAction() == SuccessWatchLocationEvent.actions.DELETE) {

            final WatchItemUndoToken token = event.getToken();
            WatchLocation location = event.getLocation();
            String message = "Watch item deleted.";
            // getName() must not be null here; an empty name keeps the generic message.
            if (!location.getName().isEmpty()) message = "Watch item " + location.getName() + " deleted.";
            refresh();
            snackbar.setText(message);
            snackbar.setAction("UNDO", view -> undo(token));
            snackbar.show();
        } else {

            String message = "Successfully " + (event.getAction() == SuccessWatchLocationEvent.actions.CREATE ? "created" : "updated") + " " +
                    event.getLocation().getName() + ", pull down to refresh";
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }

        // Runs for every action, so a delete restarts the loader twice.
        refresh();
    }

    /**
     * Restarts the watch item loader
     */
    public void refresh() {
        // Reset the read content
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Guard of null adapter
        if (mAdapter == null) mAdapter = new WatchListCursorAdapter(mContext, initialCursor, true);

        mAdapter.swapCursor(cursor);
        mAdapter.notifyDataSetChanged();

        // Force the list to redraw
        if (mListView != null) mListView.invalidate();
    }

    /**
     * Loads through the outer class's static helper, so it depends on mContext having been set.
     */
    public static final class WatchListCursorLoader extends SimpleCursorLoader {

        public WatchListCursorLoader(Context context, DatabaseHelper databaseHelper) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {

            return getWatchItems();
        }
    }
}
