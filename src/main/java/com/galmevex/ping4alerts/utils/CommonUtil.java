/*
 * Static helpers shared across screens. They format dates for alerts, decode encoded polylines
 * into map points, compute the lat/lng box around a centre, draw rectangles on a GoogleMap and
 * build an HTML block of device details for problem reports. The methods keep no state beyond the
 * logger and constants, so they can be called in any order.
 */
package com.galmevex.ping4alerts.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommonUtil {

    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * Same pattern as AlertInfo.DATE_FORMAT, e.g. "03/14/2015 04:05PM".
     */
    private static final String DATE_TIME_FORMAT = "MM/dd/yyyy hh:mma";

    /**
     * Mean earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * Relative time at minute resolution with the clock time, e.g. "in 2 hr., 4:05 PM" or
     * "3 days ago, 4:05 PM". Beyond a week a date is shown instead. timeMillis is epoch
     * milliseconds.
     */
    public static String getRelativeDateTimeStringWithMinutes(Context context, long timeMillis) {
        // DateUtils chooses the wording: minute resolution for the relative part, an absolute date
        // once the time is more than a week away, and abbreviated units.
        return DateUtils.getRelativeDateTimeString(context, timeMillis, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Absolute local date and time of an epoch milliseconds value, e.g. "03/14/2015 04:05PM".
     */
    public static String getDateTimeString(long timeMillis) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. It
        // uses the device's default locale and time zone.
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(timeMillis));
    }

    /**
     * Decodes a Google encoded polyline (5 decimal places). Returns an empty list, never null,
     * for null or empty input; a truncated string yields the points decoded before the cut.
     */
    public static ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        // Empty input skips the loop and also returns an empty list.
        if (encoded == null) {
            return poly;
        }
        int index = 0;
        int len = encoded.length();
        // lat and lng are running totals in units of 1E-5 degrees; each pair in the string is a
        // difference from the previous point.
        int lat = 0;
        int lng = 0;
        while (index < len) {
            // delta[0] is one point's change in latitude and delta[1] its change in longitude.
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    // If the string ends in the middle of a value, the points decoded so far are
                    // returned and the half-read point is dropped.
                    if (index >= len) {
                        return poly;
                    }
                    // Each character holds 5 data bits plus a continuation bit 0x20, offset by 63
                    // into printable ASCII. For example, '?' is 63 and gives 0, a final chunk of
                    // value zero.
                    b = encoded.charAt(index++) - 63;
                    // Chunks arrive least significant first, so each one is shifted 5 bits further
                    // left than the one before.
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit is the sign. For example, result 4 gives 2, and result 3 gives ~1,
                // which is -2.
                delta[i] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // For example, the string "??" decodes to two zero deltas, so it yields one point at
            // 0,0.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    /**
     * A box centred on center that spans latDistance metres north to south and lngDistance metres
     * east to west, so each side lies half the distance from the centre. Passing a circle's
     * diameter gives the box that just encloses the circle.
     */
    public static LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, float latDistance, float lngDistance) {
        // Arc length divided by radius gives radians. Half of 1000 m is 500/6371009 rad, about
        // 0.0045 degrees.
        double latDelta = Math.toDegrees(latDistance / 2.0 / EARTH_RADIUS);
        double cosLat = Math.cos(Math.toRadians(center.latitude));
        // Near the poles the east-west extent covers every longitude.
        double lngDelta = cosLat < 1E-9 ? 180 : Math.min(180, Math.toDegrees(lngDistance / 2.0 / (EARTH_RADIUS * cosLat)));
        // Latitudes are clamped to the poles; longitudes are left as computed.
        LatLng southwest = new LatLng(Math.max(-90, center.latitude - latDelta), center.longitude - lngDelta);
        LatLng northeast = new LatLng(Math.min(90, center.latitude + latDelta), center.longitude + lngDelta);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Draws the rectangle with opposite corners p1 and p2, in the same colours as the alert
     * polygons and circles.
     */
    public static void addRectangle(GoogleMap map, LatLng p1, LatLng p2) {
        // The corners are added in order around the rectangle, so the outline never crosses
        // itself, whichever pair of opposite corners is given.
        map.addPolygon(new PolygonOptions()
                .add(new LatLng(p1.latitude, p1.longitude),
                        new LatLng(p1.latitude, p2.longitude),
                        new LatLng(p2.latitude, p2.longitude),
                        new LatLng(p2.latitude, p1.longitude))
                .fillColor(Globals.POLYGON_FILL_COLOR)
                .strokeColor(Globals.POLYGON_STROKE_COLOR)
                .strokeWidth(3.0f));
    }

    /**
     * Device and app details for a problem report, as HTML lines joined with {@code <br/>}.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceDetails(Activity activity) {
        // If the package lookup fails, these stay "?" in the report.
        String versionName = "?";
        String versionCode = "?";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = info.versionName;
            // versionCode is deprecated on newer SDKs, which is why the method suppresses
            // deprecation warnings.
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Failed to read the app version", e);
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        StringBuilder sb = new StringBuilder();
        appendLine(sb, "Manufacturer", Build.MANUFACTURER);
        appendLine(sb, "Model", Build.MODEL);
        appendLine(sb, "Device", Build.DEVICE);
        appendLine(sb, "Android version", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        appendLine(sb, "App package", activity.getPackageName());
        appendLine(sb, "App version", versionName + " (" + versionCode + ")");
        appendLine(sb, "Screen", metrics.widthPixels + "x" + metrics.heightPixels + " @ " + metrics.densityDpi + "dpi");
        appendLine(sb, "Mobile id", Globals.getMobileId(activity));
        return sb.toString();
    }

    /**
     * Adds <br/> only between lines, never before the first one. The value is HTML-escaped, and
     * String.valueOf writes a null value as the text "null".
     */
    private static void appendLine(StringBuilder sb, String label, String value) {
        if (sb.length() > 0) {
            sb.append("<br/>");
        }
        sb.append("<b>").append(label).append(":</b> ")
                .append(TextUtils.htmlEncode(String.valueOf(value)));
    }
}
