/*
 * Shows an array of Item entries as list rows, each with a text label and a bitmap icon. getView
 * inflates list_row only when no recycled view is given, and caches the label and icon lookups in
 * a ListData tag that later recycled views reuse. The row count is fixed at the array length taken
 * in the constructor.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.data.Item;

public class ShareListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    Context mContext;
    Item[] items;
    private int listsize = 0;

    public ShareListAdapter(Context context, Item[] items) {
        this.mInflater = LayoutInflater.from(context);

        // Reading items.length here means a null array fails at construction.
        this.listsize = items.length;
        this.items = items;
        mContext = context;
    }

    @Override
    public int getCount() {
        return (this.listsize);
    }

    @Override
    public Object getItem(int position) {
        // getItem gives null and getItemId gives 0 for every row, so callers can only identify
        // rows by position.
        return null;  // not needed
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holder kept in each row's tag so recycled rows skip findViewById.
     */
    static class ListData {
        TextView label;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListData listData;

        // convertView is a pointer to a list_row layout
        if (convertView == null) {
            listData = new ListData();
            // With a null parent, the row's root layout parameters are not resolved against the
            // list.
            convertView = mInflater.inflate(R.layout.list_row, null);
            listData.label = (TextView) convertView.findViewById(R.id.label);
            listData.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(listData);
        } else {
            listData = (ListData) convertView.getTag();
        }
        // Any failure while filling the row, such as a null entry, is printed, and the row is
        // returned as it stands.
        try {
            listData.label.setText(items[position].text);
            listData.icon.setImageBitmap(items[position].icon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
