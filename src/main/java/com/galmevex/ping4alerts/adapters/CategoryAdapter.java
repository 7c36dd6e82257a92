/*
 * Supplies spinner rows for watch categories, each with a label and an icon taken from the same
 * index. Labels come from the watch_categories string array and icons from a fixed list of four
 * drawables (home, work, school, other). getView and getDropDownView both delegate to
 * getCustomView, which inflates a fresh row on every call and colours the label through
 * ThemeUtils.
 */
package com.galmevex.ping4alerts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.ThemeUtils;

/**
 * Creates custom list item for category spinner drop down list,
 * showing an icon and a name for each watch category.
 */

public class CategoryAdapter extends ArrayAdapter<String> {

    /**
     * Filled from the resource array in the constructor and indexed by spinner position.
     */
    String[] categories;
    /**
     * Position 0 shows ic_home and position 3 shows ic_other; any position above 3 goes past the
     * end of this array.
     */
    Integer[] images = {
            R.drawable.ic_home,
            R.drawable.ic_work,
            R.drawable.ic_school,
            R.drawable.ic_other,
    };

    public CategoryAdapter(Context context, int resourceId, String[] categories, Integer[] images) {

        // used for getCount()
        super(context, resourceId, categories);

        // labels shown are taken from the watch_categories resource array
        this.categories = context.getResources().getStringArray(R.array.watch_categories);
    }


    /**
     * convertView is ignored, so a new row is inflated with the application context's inflater on
     * every call.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) GlobalState.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.category_spinner_row, parent, false);
        TextView label = (TextView) row.findViewById(R.id.category_name);
        label.setText(categories[position]);
        label.setTextColor(ThemeUtils.getTextColor(GlobalState.getAppContext()));
        ImageView icon = (ImageView) row.findViewById(R.id.category_icon);
        icon.setImageResource(images[position]);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
