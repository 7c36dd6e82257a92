/*
 * Presents an ordered string map in a spinner or list. The map's keys are copied once into an
 * array, so each position maps to one key in the map's iteration order. getItem returns the value
 * for that key. getView and getDropDownView each show the key, not the value, in the text1 view of
 * their own layout, reuse a recycled view when one is given, and colour the text through
 * ThemeUtils.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.ThemeUtils;

import java.util.LinkedHashMap;

public class LinkedHashMapAdapter extends BaseAdapter {

    /**
     * This empty map is replaced by the constructor's argument.
     */
    private LinkedHashMap<String, String> mData = new LinkedHashMap<>();

    private String[] mKeys;

    public LinkedHashMapAdapter(LinkedHashMap<String, String> data) {
        mData = data;
        // For a map {"A":"1","B":"2"}, position 1 has key "B", so getItem(1) returns "2".
        mKeys = mData.keySet().toArray(new String[data.size()]);
    }

    private int getPixelsFromDps(int dps) {
        // Get the screen's density scale
        final float scale = GlobalState.getAppContext().getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dps * scale + 0.5f);
    }


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String key = mKeys[position];
        String value = getItem(position).toString();

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) GlobalState.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The open drop-down uses simple_item_dropdown, while the closed spinner uses
            // simple_item in getView.
            convertView = layoutInflater.inflate(R.layout.simple_item_dropdown, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(key);
        tv.setTextColor(ThemeUtils.getTextColor(GlobalState.getAppContext()));

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow the key order rather than staying fixed to
        // a key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String key = mKeys[position];
        String value = getItem(position).toString();

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) GlobalState.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.simple_item, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(key);
        tv.setTextColor(ThemeUtils.getTextColor(GlobalState.getAppContext()));

        return convertView;
    }
}
