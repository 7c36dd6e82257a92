/*
 * Keeps locally stored watch locations in step with the server. Otto delivers add, update and
 * delete events to the handlers. Each handler calls the remote API first and changes the local
 * database through MainActivity's shared helper only from the API callback, then posts a success
 * or error event on the same bus. Adding copies the server-assigned location id into the object
 * before saving, and deleting also removes the local row when the server answers 404.
 */
package com.galmevex.ping4alerts.service;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.api.WatchLocationApi;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.AddWatchLocationEvent;
import com.galmevex.ping4alerts.events.DeleteWatchLocationEvent;
import com.galmevex.ping4alerts.events.ErrorWatchLocationEvent;
import com.galmevex.ping4alerts.events.SuccessWatchLocationEvent;
import com.galmevex.ping4alerts.events.UpdateWatchLocationEvent;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.Ln;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WatchLocationService {

    /**
     * Filled by Injector.inject in either constructor; the handlers post their results on mBus and
     * read the mobile id through mContext.
     */
    @Inject Bus mBus;
    @Inject Context mContext;
    private static final Logger log = LoggerFactory.getLogger(WatchLocationService.class);
    /**
     * Assigned only by the one-argument constructor; every handler sends its request through it.
     */
    private WatchLocationApi mWatchLocationApi;

    public WatchLocationService() {
        Injector.inject(this);
    }

    /**
     * Create a new WatchLocation record or update an existing one if it already exists (based on locationId)
     */
    public void createOrUpdateWatchLocation(WatchLocation watchLocation) {
        try {
            Dao.CreateOrUpdateStatus status = null;
            // Rows are matched on the location_id column, which holds the id the server assigns in
            // onAddWatchLocation.
            QueryBuilder<WatchLocation, Integer> queryBuilder = MainActivity.getHelper().getWatchLocationDao().queryBuilder();
            queryBuilder.where().eq("location_id", watchLocation.getLocationId());
            PreparedQuery<WatchLocation> preparedQuery = queryBuilder.prepare();
            List<WatchLocation> locations = MainActivity.getHelper().getWatchLocationDao().query(preparedQuery);
            if (locations != null) {
                if (locations.isEmpty()) {
                    // With no match or exactly one match the write goes to createOrUpdate, which
                    // chooses insert or update from the object's id field, not from this query.
                    status = MainActivity.getHelper().getWatchLocationDao().createOrUpdate(watchLocation);
                }
                else {
                    // Two or more rows with the same location id are logged and nothing is
                    // written; status stays null, so the toast below fires.
                    if (locations.size() > 1) {
                        Ln.e("Too many results matching location id: " + watchLocation.getLocationId());
                    }
                    else {
                        status = MainActivity.getHelper().getWatchLocationDao().createOrUpdate(watchLocation);
                    }
                }
                if (status == null) {
                    // The verb follows the query size, not the outcome: with duplicates, size 2
                    // gives "Error trying to save location", and a null status after an empty
                    // query reads "update".
                    Toast.makeText(mContext, String.format("Error trying to %s location", locations.size() > 0 ? "save" : "update"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (SQLException e) {
            // SQL failures are only logged; callers get no return value or event, so they carry on
            // as if the save worked.
            Ln.e("WatchLocation response sql error: ", e);
        }
    }

    @Subscribe public void onAddWatchLocation(AddWatchLocationEvent event) {
        // Contacts the server and adds a new watch location
        // If that works, then save to database
        final WatchLocation location = event.getLocation();
        mWatchLocationApi.addLocation(Globals.getMobileId(mContext), location.getName(), location.getCategory(), location.getPosition(), new Callback<WatchLocation>() {

            // Failure is called if the server cannot be reached or the request fails
            @Override public void failure(RetrofitError retrofitError) {
                // A failed request leaves the database untouched; listeners learn of it only
                // through this CREATE error event.
                ErrorWatchLocationEvent errorEvent = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.CREATE, location);
                errorEvent.setMessage("Error adding watch location " + location.getName());
                mBus.post(errorEvent);
            }

            // Success is called if the server accepted the request. The server's reply is the watchLocation parm
            @Override public void success(WatchLocation watchLocation, Response response) {
                // Set location id from the server in the location info
                location.setLocationId(watchLocation.getLocationId());

                // save the location in the db
                createOrUpdateWatchLocation(location);

                // notify that the location was added
                SuccessWatchLocationEvent successEvent = new SuccessWatchLocationEvent(SuccessWatchLocationEvent.actions.CREATE, location);
                // Posted even if the local save only logged an SQL error, since
                // createOrUpdateWatchLocation reports nothing back.
                successEvent.setMessage("Successfully added watch location " + location.getName());
                mBus.post(successEvent);
            }
        });
    }

    @Subscribe public void onDeleteWatchLocation(DeleteWatchLocationEvent event) {
        event.getToken();
        final WatchLocation location = event.getLocation();
        // The server is asked to delete by location id; the local row is removed only in the
        // callbacks below.
        mWatchLocationApi.deleteLocation(Globals.getMobileId(mContext), location.getLocationId(), new Callback<WatchLocation>() {
            @Override public void success(WatchLocation watchLocation, Response response) {
                location.setLocationId(watchLocation.getLocationId());
                try {
                    // ORMLite removes the row whose id field matches this object; an SQL failure
                    // here is logged and the success event still goes out.
                    MainActivity.getHelper().getWatchLocationDao().delete(location);
                } catch (SQLException e) {
                    log.error("Error trying to remove watch location", e);
                }
                // notify that the location was deleted
                SuccessWatchLocationEvent successEvent = new SuccessWatchLocationEvent(SuccessWatchLocationEvent.actions.DELETE, location);
                successEvent.setMessage("Successfully deleted watch location " + location.getName());
                mBus.post(successEvent);
            }

            @Override public void failure(RetrofitError retrofitError){
                // there is no response when the server could not be reached
                Response errorResponse = retrofitError.getResponse();
                // With no HTTP response, as when the server is unreachable, the log falls back to
                // the exception message.
                log.error("There was an issue deleting the watch location: {}", errorResponse != null ? errorResponse.getReason() : retrofitError.getMessage());
                ErrorWatchLocationEvent errorEvent = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.DELETE, location);
                // if we receive a 404 from the server, this means that the location does not exist for this user
                if (errorResponse != null && errorResponse.getStatus() == 404) {
                    try {
                        MainActivity.getHelper().getWatchLocationDao().delete(location);
                    } catch (SQLException e) {
                        log.error("Error trying to remove watch location", e);
                    }
                    errorEvent.setMessage("Failed to find \"" + location.getName() + "\" on the server to delete, so deleting it locally");
                }
                else {
                    errorEvent.setMessage("Failed to delete watch location " + location.getName());
                }
                mBus.post(errorEvent);
            }
        });
    }

    @Subscribe public void onUpdateWatchLocation(UpdateWatchLocationEvent event) {
        // Contacts the server and updates a watch location
        // If that works, then save to database

        final WatchLocation location = event.getLocation();
        // Sends the object's current fields under its existing location id; unlike add, nothing
        // from the reply is copied back, and the local save uses the object as sent.
        mWatchLocationApi.updateLocation(Globals.getMobileId(mContext), location.getLocationId(), location.getName(), location.getCategory(), location.getPosition(), new Callback<WatchLocation>() {

            @Override
            public void success(WatchLocation watchLocation, Response response) {
                // save the location in the db
                createOrUpdateWatchLocation(location);

                // notify that the update was successful
                SuccessWatchLocationEvent successEvent = new SuccessWatchLocationEvent(SuccessWatchLocationEvent.actions.UPDATE, location);
                successEvent.setMessage("Successfully updated watch location " + location.getName());
                mBus.post(successEvent);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the local row keeps its old values.
                ErrorWatchLocationEvent errorEvent = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.UPDATE, location);
                errorEvent.setMessage("Failed to update watch location " + location.getName());
                mBus.post(errorEvent);
            }
        });
    }

    /**
     * Injection runs first so mBus and mContext are set, then the API client is stored for the
     * handlers.
     */
    public WatchLocationService(WatchLocationApi watchLocationApi) {
        Injector.inject(this);
        mWatchLocationApi = watchLocationApi;
    }
}
