/*
 * Measures how far a point lies from an alert's areas. distance tries each geometry, and
 * shapeDistance turns each shape into one great-circle distance from haversine: to a circle's
 * edge, or to the nearest point of a lat/lng box. A polygon first gets an inside test and
 * otherwise falls back to its bounding box, so a point inside the box but outside the polygon gets
 * 0. Every method is static and keeps no state.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Distance from a point to an alert's areas, for AlertsServer. Shapes, as the app draws them:
 * "C" = "lat,lng:radiusMeters", "R" = "lat1,lng1,lat2,lng2" (two corners), "P" = a Google
 * encoded polyline (5 decimals) giving a polygon's corners.
 */
final class Areas {
    private static final double EARTH_RADIUS_M = 6371000;

    private Areas() {}

    /** Metres from (lat,lng) to the nearest area of the alert; 0 if inside one; infinity if no shape parses. */
    static double distance(JsonObject alert, double lat, double lng) {
        double best = Double.POSITIVE_INFINITY;
        JsonArray geometries = alert.getAsJsonArray("geometries");
        for (JsonElement g : geometries) {
            try {
                JsonObject geo = g.getAsJsonObject();
                String data = geo.get("shape_data").getAsString();
                // The type is upper-cased, so "c" works too. Any parse error, such as a missing
                // radius, leaves best unchanged; no geometries at all also gives infinity.
                best = Math.min(best, shapeDistance(geo.get("type").getAsString().toUpperCase(), data, lat, lng));
            } catch (RuntimeException badShape) {
                // A shape that does not parse matches nowhere.
            }
        }
        return best;
    }

    private static double shapeDistance(String type, String data, double lat, double lng) {
        switch (type) {
            case "C": {
                String[] centreAndRadius = data.split(":");
                double[] c = numbers(centreAndRadius[0], 2);
                // A point outside the circle gets its distance to the edge; one inside gets 0.
                // Example: centre 0,0, radius 1000, point 0,0.01: haversine gives about 1112 m, so
                // the result is about 112 m.
                return Math.max(0, haversine(c[0], c[1], lat, lng) - Double.parseDouble(centreAndRadius[1].trim()));
            }
            case "R": {
                double[] r = numbers(data, 4);
                // The two corners may come in any order; min/max turn them into south-west and
                // north-east corners.
                return boxDistance(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3]), lat, lng);
            }
            case "P": {
                List<double[]> poly = decodePolyline(data);
                if (poly.size() < 3) throw new IllegalArgumentException("polygon needs 3 points");
                if (contains(poly, lat, lng)) return 0;
                // The starting bounds are inverted, so the first vertex sets them.
                double s = 90, w = 180, n = -90, e = -180;
                for (double[] p : poly) { s = Math.min(s, p[0]); n = Math.max(n, p[0]); w = Math.min(w, p[1]); e = Math.max(e, p[1]); }
                return boxDistance(s, w, n, e, lat, lng);
            }
            default:
                throw new IllegalArgumentException("unknown shape " + type);
        }
    }

    private static double[] numbers(String csv, int count) {
        String[] parts = csv.split(",");
        if (parts.length != count) throw new IllegalArgumentException("expected " + count + " numbers: " + csv);
        double[] out = new double[count];
        for (int i = 0; i < count; i++) out[i] = Double.parseDouble(parts[i].trim());
        return out;
    }

    /** Distance to the nearest point of the box (0 inside). */
    private static double boxDistance(double s, double w, double n, double e, double lat, double lng) {
        // Latitude and longitude are clamped into the box separately to get its nearest point.
        // Example: box 0..1 by 0..1, point (2, 0.5): the nearest point is (1, 0.5), about 111 km
        // away.
        return haversine(Math.max(s, Math.min(n, lat)), Math.max(w, Math.min(e, lng)), lat, lng);
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The clamp keeps rounding from pushing sqrt(a) past 1, where asin would give NaN.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Even-odd ray casting on plain lat/lng. */
    private static boolean contains(List<double[]> poly, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double[] a = poly.get(i), b = poly.get(j);
            // This edge counts only if it crosses the point's latitude, which also means a[0] !=
            // b[0], so the division is defined. The point flips inside/outside when it lies west
            // of where the edge meets that latitude.
            if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) inside = !inside;
        }
        return inside;
    }

    static List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    if (index >= encoded.length()) throw new IllegalArgumentException("truncated polyline");
                    // Each character minus 63 is a 6-bit chunk. Its low 5 bits are data, and 0x20
                    // means another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag decoding: an odd result is negative. Example: 3 becomes -2, and 2 becomes
                // 1.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            // The deltas add up to running values in units of 1e-5 degrees.
            points.add(new double[] {lat / 1e5, lng / 1e5});
        }
        return points;
    }
}
