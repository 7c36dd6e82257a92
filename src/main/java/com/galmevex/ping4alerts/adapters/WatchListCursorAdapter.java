/*
 * Binds saved watch locations from a database cursor into list rows and sends deletions out over
 * an Otto event bus. The constructor injects the bus through Injector. newView inflates a row and
 * caches its views in a WatchItemViewHolder tag. bindView maps the cursor's current row into a
 * WatchLocation with ORMLite and passes it to the holder. remove does not touch the database
 * itself: it looks up the location by the row's _id and posts a DeleteWatchLocationEvent, or posts
 * an ErrorWatchLocationEvent when the lookup throws.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.P4D.uxActivity.R;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.WatchLocation;
import com.galmevex.ping4alerts.events.DeleteWatchLocationEvent;
import com.galmevex.ping4alerts.events.ErrorWatchLocationEvent;
import com.galmevex.ping4alerts.utils.WatchItemViewHolder;
import com.squareup.otto.Bus;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchListCursorAdapter extends CursorAdapter {
    private static final Logger log = LoggerFactory.getLogger(WatchListCursorAdapter.class);

    private Context mContext;

    /**
     * Set during the constructor by Injector.inject; remove depends on it being non-null.
     */
    @Inject
    Bus mBus;

    public WatchListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        mContext = context;
        // Runs after the superclass constructor, so mBus is ready before the adapter can be used.
        Injector.inject(this);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        WatchItemViewHolder holder = (WatchItemViewHolder) view.getTag();

        WatchLocation item = null;

        int pos = cursor.getPosition();

        try {
            QueryBuilder<WatchLocation, Integer> qb = MainActivity.getHelper().getWatchLocationDao().queryBuilder();
            qb.orderBy("time_saved", false);

            // mapRow converts only the cursor's current row; the orderBy above does not reorder
            // the cursor's rows.
            item = qb.prepare().mapRow(new AndroidDatabaseResults(cursor, null));
            holder.populate(item, cursor);

        } catch (SQLException se) {
            log.error("Exception trying to populate view", se);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rowView = inflater.inflate(R.layout.watched_list_view_item, parent, false);

        WatchItemViewHolder holder = new WatchItemViewHolder();
        holder.name = (TextView) rowView.findViewById(R.id.watch_item_name);
        holder.category = (TextView) rowView.findViewById(R.id.watch_location_category);
        holder.thumbnail = (ImageView) rowView.findViewById(R.id.watch_location_thumbnail);
        holder.categoryImage = (ImageView) rowView.findViewById(R.id.category_image);
        // Holder stored in the tag so bindView can fill the row without repeated lookups.
        rowView.setTag(holder);

        return rowView;
    }

    public void remove(final Object item) {
        // request deletion of the watch location for this cursor row
        Cursor cursor = (Cursor) item;
        WatchLocation watchLocation = null;
        int posn = cursor.getPosition();

        try {
            int idColIndex = cursor.getColumnIndex("_id");
            int id = cursor.getInt(idColIndex);
            watchLocation = MainActivity.getHelper().getWatchLocationDao().queryForId(id);

            if (watchLocation != null) {
                DeleteWatchLocationEvent event = new DeleteWatchLocationEvent(watchLocation);
                // The event carries the looked-up location; what gets deleted depends on the bus
                // subscribers.
                mBus.post(event);

                watchLocation.setActive(false);
            }

        } catch (SQLException se) {
            log.error("Error trying to lookup details for item as position: " + posn, se);

            // The payload is null because no location was loaded; the message records the row
            // position instead.
            ErrorWatchLocationEvent event = new ErrorWatchLocationEvent(ErrorWatchLocationEvent.actions.DELETE, null);
            event.setMessage("Error trying to lookup details for item as position: " + posn);
            mBus.post(event);
        }
    }

}
