/*
 * Shows the database's valid alerts in a swipe-to-refresh ListView and keeps that list current by
 * restarting a single cursor loader. The list reloads when the fragment resumes, when a local
 * broadcast arrives, when the user pulls to refresh and after each removal. onCreateView builds
 * the adapter from an immediate query and wires a long-press remove dialog, tap-to-open and
 * swipe-to-dismiss. Each removal yields an undo token whose snackbar action clears the alert's
 * deleted flag. The database helper and context are static, so the nested loader can query through
 * them, and onDestroy releases the helper.
 */
package com.galmevex.ping4alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.P4D.uxActivity.R;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galmevex.ping4alerts.adapters.AlertCursorAdapter;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.service.LocationSyncService;
import com.galmevex.ping4alerts.utils.CursorWithDeletedItems;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.SimpleCursorLoader;
import com.galmevex.ping4alerts.utils.SwipeDismissListViewTouchListener;
import com.galmevex.ping4alerts.utils.UndoToken;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Init, restart and destroy all use this one id, so restartLoader replaces the same loader
     * instead of adding a second.
     */
    private static final int LOADER_MANAGER_ID = 0;

    /**
     * Any local broadcast with this action triggers refreshItems, but only between onStart and
     * onStop while the receiver is registered.
     */
    public static final String REFRESH_ALERT_LIST_FILTER  = "ping4alerts-refresh-alerts-view" ;

    /**
     * Static so the nested static loader can reach it. It is fetched lazily by getHelper and
     * cleared in onDestroy.
     */
    private static DatabaseHelper databaseHelper = null;
    /**
     * Set in onCreateView before the first getHelper call, because getHelper and the loader both
     * depend on it.
     */
    private static Context mContext;

    private BroadcastReceiver mMessageReceiver;
    private Snackbar snackbar;
    private AlertCursorAdapter mAdapter;
    private ListView listView;
    private static final Logger log = LoggerFactory.getLogger(AlertListFragment.class);
    private static AlertDetailsActivity mAlertDetailsActivity = null;

    /**
     * Obtains the helper on the first call and then returns that same instance until onDestroy
     * releases it and sets it back to null.
     */
    private static DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Writes the alert back with its deleted flag cleared, using MainActivity's helper rather than
     * this fragment's. It then reloads the list; a SQLException is only logged and the reload
     * still happens.
     */
    private void undo(Parcelable token) {
        final AlertInfo alertInfo = ((UndoToken) token).getAlertInfo();
        alertInfo.setDeleted(false);
        try {
            MainActivity.getHelper().getAlertInfoDao().update(alertInfo);
        } catch (SQLException e) {
            log.error("Error trying to set item " + alertInfo.getAgency().getName()
                    + " rec: " + alertInfo.get_id() + " as deleted");
        }
        refreshItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tells the framework we want to handle the Options setup ASAP in lifecycle
        // before onCreateOptionsMenu is called
        setHasOptionsMenu(true);
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores id and args, so every loader this fragment creates is an AlertCursorLoader.
        return new AlertListFragment.AlertCursorLoader(mContext, getHelper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts_list, container, false);
        // One snackbar is reused for every removal, and its text and action are replaced before
        // each show.
        snackbar = Snackbar.make(view,"UNUSED TEXT", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        mContext = view.getContext();

        // Registered in onStart and unregistered in onStop.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshItems();
            }
        };

        // The first cursor is queried synchronously so the list has rows before the loader
        // delivers. onLoadFinished later replaces it with changeCursor.
        mAdapter = new AlertCursorAdapter(mContext, getHelper().getValidAlerts(), true);

        final SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipeContainer);
        // Stops the spinner right away instead of waiting for the reload to finish.
        swipeContainer.setOnRefreshListener(() -> {
            refreshItems();
            // Kick start the location sync service...
            LocationSyncService.init(mContext);
            swipeContainer.setRefreshing(false); // Sets animation to false
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Attach the listAdapter to the ListView.
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(view.findViewById(R.id.empty_list_view));
        listView.setDividerHeight(0);
        TextView textView = view.findViewById(R.id.no_alerts_edit_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);

        // Asks for confirmation before removing a row, using the row's displayed title. Returning
        // true consumes the long press, so the item click listener does not also fire.
        listView.setOnItemLongClickListener((parent, rowView, position, id) -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog));
            String title = ((TextView) rowView.findViewById(R.id.txt_Title)).getText().toString();
            // An empty title falls back to the generic message.
            builder.setMessage( (title != null && !title.isEmpty()) ?
                    "Remove \"" + title + "\" alert?" : "Remove alert?");

            builder.setTitle("Remove Alert");
            builder.setCancelable(false);
            builder.setPositiveButton("REMOVE", (dialog, which) -> {
                    // The returned token may be null, and the message text below handles that
                    // case.
                    UndoToken token = mAdapter.remove(position);
                    String text = token != null &&
                            token.getAlertInfo() != null ?
                            "Alert " + token.getAlertInfo().getTitle() + " deleted." : "Alert deleted.";
                    snackbar.setText(text);
                    // The lambda captures this removal's token. A later removal replaces the
                    // action, so the snackbar can only undo the most recent removal.
                    snackbar.setAction("UNDO", v -> undo(token));
                    snackbar.show();
                    refreshItems();
                    dialog.dismiss();
            });

            builder.setNegativeButton("CANCEL", (d, w) -> d.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        });

        // The row id is used as the AlertInfo primary key. BEACH alerts open WebActivity with the
        // more-info URL and the title. Every other result opens AlertDetailsActivity, including a
        // null one from queryForId, which is passed as a null extra.
        listView.setOnItemClickListener((adapterView, rowView, position, id) -> {
            AlertInfo alertInfo;
            try {
                alertInfo = getHelper().getAlertInfoDao().queryForId((int) id);
                if (alertInfo != null && alertInfo.getType() == Globals.AlertType.BEACH) {
                    String url = alertInfo.getMore_info_url();
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("URL", url);
                    intent.putExtra("Title", alertInfo.getTitle());
                    mContext.startActivity(intent);
                } else {
                    // The intent below starts the activity by class and does not use this stored
                    // instance.
                    if (mAlertDetailsActivity == null) {
                        mAlertDetailsActivity =  new AlertDetailsActivity();
                    }
                    // Uses the view's context, captured when onCreateView ran.
                    Intent intent = new Intent(view.getContext(), AlertDetailsActivity.class);
                    intent.putExtra("AlertInfo", alertInfo);
                    startActivity(intent);
                }
            } catch (SQLException e) {
                // A query failure is only logged and no screen is opened.
                log.error("Error getting details for alert", e);
            }
        });

        // Setup swipe to dismiss
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive highest first, so in an index-based list
                                // earlier removals in this loop do not shift positions still to
                                // come. Every position updates the same snackbar, so the last
                                // removal's text and undo action are what remain.
                                for (int position : reverseSortedPositions) {
                                    UndoToken token = mAdapter.remove(position);
                                    String text = token != null &&
                                            token.getAlertInfo() != null ?
                                            "Alert " + token.getAlertInfo().getTitle() + " deleted." : "Alert deleted.";
                                    snackbar.setText(text);
                                    snackbar.setAction("UNDO", v -> undo(token));
                                    snackbar.show();
                                }
                                // Hides the dismissed rows until the reload finishes. The
                                // positions are reversed in place into ascending order first, for
                                // example [5, 2] becomes [2, 5], and then the current cursor is
                                // wrapped. This step is skipped when there is no cursor or it has
                                // no rows.
                                if (mAdapter.getCursor() != null && mAdapter.getCursor().getCount() > 0) {
                                    CursorWithDeletedItems.reverseArray(reverseSortedPositions);
                                    mAdapter.swapCursor(new CursorWithDeletedItems(mAdapter.getCursor(), reverseSortedPositions));
                                }
                                // The restarted loader replaces the wrapped cursor with a fresh
                                // query.
                                refreshItems();
                            }

                            // Disable pull-to-refresh while a dismiss is in progress ("dismissing == true")
                            // and switch it back on afterwards ("dismissing == false")
                            @Override
                            public void onStartDismiss(boolean dismissing) {
                                swipeContainer.setEnabled(!dismissing);
                            }

                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped away.
                                return true;
                            }
                        });

        // And assign the OnTouchListener to the views.
        listView.setOnTouchListener(touchListener);
        // The same swipe listener also receives the list's scroll events, through the listener it
        // creates.
        listView.setOnScrollListener(touchListener.makeScrollListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is destroyed before the helper it queries through is released. The helper is
        // released only if it was obtained.
        getLoaderManager().destroyLoader(LOADER_MANAGER_ID);
        if (databaseHelper != null) {
            // Release the helper
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer refers to data the loader is about to release.
        mAdapter.swapCursor(null);
        if (listView != null)
            listView.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made while another screen was open appear.
        refreshItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter(REFRESH_ALERT_LIST_FILTER));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration in onStart, so no broadcasts reach a stopped fragment.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Start the loader manager...
        getLoaderManager().initLoader(LOADER_MANAGER_ID, null, this);
    }

    // Update the "list of items" that is displayed.
    public void refreshItems() {
        // Only restarts while the fragment is attached, because snackbar undo actions and
        // broadcasts can arrive when it is not.
        if(isAdded())
            getLoaderManager().restartLoader(LOADER_MANAGER_ID, null, this);
    }

    /**
     * Finishes the Cursor loading
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Builds the adapter here only if onCreateView has not created one yet.
        if (mAdapter == null) {
            mAdapter = new AlertCursorAdapter(mContext, cursor, true);
        }
        // changeCursor also closes the cursor it replaces, such as the first one, queried in
        // onCreateView, which no loader owns.
        mAdapter.changeCursor(cursor);
        // Redraws the list after the new cursor is set, when the view exists.
        if (listView != null)
            listView.invalidate();
    }

    // Nested class specifying the specific loader used for the Activity / Fragment
    public static final class AlertCursorLoader extends SimpleCursorLoader {
        /**
         * Only the context goes to the superclass.
         */
        AlertCursorLoader(Context context, DatabaseHelper dbHelper) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread through the shared static helper. The cursor
            // it returns is delivered to onLoadFinished.
            return getHelper().getValidAlerts();
        }
    }

}
