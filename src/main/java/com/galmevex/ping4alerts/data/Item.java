/*
 * Plain holder for one row of a share list: a text label and an icon bitmap, both public and set
 * directly.
 */
package com.galmevex.ping4alerts.data;

import android.graphics.Bitmap;

/**
 * One share target, as listed by ShareListAdapter: a label and its icon.
 */
public class Item {

    public String text;
    public Bitmap icon;
}
