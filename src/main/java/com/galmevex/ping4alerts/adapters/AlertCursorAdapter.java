/*
 * Binds stored alerts from a database cursor into list rows and soft-deletes them on request.
 * newView inflates a row and stores an AlertViewHolder in its tag. bindView reads that holder
 * back, turns the cursor's current row into an AlertInfo through an ORMLite row mapper, and passes
 * both to the holder. remove finds the alert by the row's _id, sets its deleted flag and updates
 * the record instead of removing it, then returns an UndoToken carrying the item. All database
 * access goes through the DAO from MainActivity.getHelper().
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.P4D.uxActivity.R;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.utils.AlertViewHolder;
import com.galmevex.ping4alerts.utils.UndoToken;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertCursorAdapter extends CursorAdapter {
    private final Logger log = LoggerFactory.getLogger(AlertCursorAdapter.class);
    private Context mContext;

    /**
     * Row count taken from the cursor given at construction; it stays zero when that cursor is
     * null.
     */
    private int numItems;

    public AlertCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);

        this.mContext = context;
        if (cursor != null)
            numItems = cursor.getCount();
    }

    public AlertCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        this.mContext = context;
        if (c != null)
            numItems = c.getCount();
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The tag is the holder stored by newView, so this cast expects every bound view to come
        // from this adapter's newView.
        AlertViewHolder holder = (AlertViewHolder) view.getTag();

        AlertInfo alertInfo = null;

        int pos = cursor.getPosition();

        try {
            // The prepared query is used only for its row mapper: mapRow converts the row the
            // cursor is already on, so which rows appear, and in what order, comes from the query
            // that built the cursor.
            QueryBuilder<AlertInfo, Integer> qb = MainActivity.getHelper().getAlertInfoDao().queryBuilder();
            qb.where().ne("deleted", true);             // Only retrieve records not marked as deleted
            qb.orderBy("timeReceived", false);          // and return them in most recent time first

            // A closed cursor is skipped and the view keeps whatever it showed before.
            if (!cursor.isClosed()) {
                alertInfo = qb.prepare().mapRow(new AndroidDatabaseResults(cursor, null));
                holder.populate(alertInfo, cursor);
            }

        } catch (SQLException se) {
            // On a mapping failure the error is logged and the row keeps its previous content.
            log.error("Exception trying to populate view", se);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflates with the context stored at construction; attachToRoot is false so the list view
        // attaches the row itself.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rowView = inflater.inflate(R.layout.alert_list_view_item, parent, false);

        AlertViewHolder holder = new AlertViewHolder();
        holder.Logo = (ImageView) rowView.findViewById(R.id.img_Logo);
        holder.Severity = (ImageView) rowView.findViewById(R.id.img_severity);
        holder.SeverityLabel = (TextView) rowView.findViewById(R.id.txt_severity);
        holder.Title = (TextView) rowView.findViewById(R.id.txt_Title);
        holder.SenderName = (TextView) rowView.findViewById(R.id.txt_senderName);
        holder.DealText = (TextView) rowView.findViewById(R.id.txt_dealText);
        holder.Background = (LinearLayout) rowView.findViewById(R.id.lnrList1);
        holder.TimeReceived = (TextView) rowView.findViewById(R.id.txt_time_received);
        holder.customAudioIcon = (ImageView) rowView.findViewById(R.id.custom_audio_indicator);
        // Caching the looked-up child views in the tag spares bindView a findViewById call for
        // each field on every bind.
        rowView.setTag(holder);

        return rowView;
    }

    public UndoToken remove(final int position) {
        // Get item from cursor object
        UndoToken token = null;
        // CursorAdapter.getItem moves the shared cursor to the position and returns it, or returns
        // null when the adapter has no valid data.
        Cursor cursor = (Cursor) this.getItem(position);
        if (cursor != null) {
            int posn = cursor.getPosition();
            try {
                // getColumnIndex gives -1 when the cursor has no _id column, which the next check
                // rejects.
                int idColIndex = cursor.getColumnIndex("_id");

                if (idColIndex >= 0 && cursor.getCount() > 0) {
                    int id = cursor.getInt(idColIndex);
                    AlertInfo item = MainActivity.getHelper().getAlertInfoDao().queryForId(id);
                    if (item != null) {
                        // Instead of deleting the record from the DB, mark as deleted (hidden)
                        item.setDeleted(true);
                        try {
                            MainActivity.getHelper().getAlertInfoDao().update(item); // This throws SQLException
                        } catch (SQLException ex) {
                            log.error("Error trying to set item " + item.getTitle() + " rec: " + item.get_id() + " as deleted");
                        }

                        // return the deleted item to the caller so the delete can be undone
                        token = new UndoToken(item);
                    }
                } else {
                    log.error("idColIndex invalid or cursor count invalid in AlertCursorAdapter remove()");
                }
            } catch (SQLException se) {
                log.error("Error trying to lookup details for item as position: " + posn, se);
            }
        }
        // Null when there is no cursor, no _id column, no matching record, or the lookup throws.
        return token;
    }
}
