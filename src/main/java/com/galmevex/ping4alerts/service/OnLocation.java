/*
 * Callback that receives each non-null location fix from getLocation.
 */
package com.galmevex.ping4alerts.service;

import android.location.Location;

interface OnLocation
{
    void received(Location location);
}
