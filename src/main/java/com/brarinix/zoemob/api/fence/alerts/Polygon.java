/*
 * Parses a polygon's vertices from a JSON array of lat/lon objects and tests whether a location
 * lies inside by counting edge crossings. containsLocation uses longitude as the horizontal axis
 * and casts the ray toward lower latitude.
 */
package com.brarinix.zoemob.api.fence.alerts;

import android.location.Location;

import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Polygon {
    /**
     * Each element needs lat and lon values readable as strings. The first element that throws
     * ends the loop, keeping the vertices read so far.
     */
    public Polygon(JSONArray array) {
        try {
            final int count = array.length();
            for (int i = 0; i < count; i++) {
                final JSONObject p = array.getJSONObject(i);
                final String latString = p.getString("lat");
                final String lonString = p.getString("lon");

                if (latString == null || lonString == null) {
                    continue;
                }

                GeoPoint gp = new GeoPoint();
                gp.latitude = Double.valueOf(latString).doubleValue();
                gp.longitude = Double.valueOf(lonString).doubleValue();
                this.points.add(gp);
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "could not initiate polygon from JSON: " + e.getMessage());
        }
    }

    /**
     * Initialized before the constructor body runs, even though it is declared after it, so add
     * never sees null.
     */
    private List<GeoPoint> points = new ArrayList<GeoPoint>();

    // Ray Casting algorithm
    public final boolean containsLocation(Location location) {
        GeoPoint p = new GeoPoint();
        p.latitude = location.getLatitude();
        p.longitude = location.getLongitude();

        int c = this.points.size();

        int intersection = 0;
        // j trails i by one and starts at the last vertex, so every edge, including the closing
        // one, is visited; with no vertices the loop is skipped and the result is false.
        for (int i = 0, j = c - 1; i < c; j = i++) {
            GeoPoint a = this.points.get(i);
            GeoPoint b = this.points.get(j);

            // Only edges that straddle the point's longitude qualify. Requiring one end strictly
            // below and the other at or above keeps the divisor nonzero and counts a shared vertex
            // once.
            if (((a.longitude < p.longitude) && (b.longitude >= p.longitude)) || ((b.longitude < p.longitude) && (a.longitude >= p.longitude))) {
                // Computes the latitude where the edge meets that longitude, and crossings south
                // of the point count. For the square (0,0),(0,2),(2,2),(2,0) and the point (1,1),
                // only the edge at latitude 0 counts, giving 1, which is odd, so the point is
                // inside.
                if ((a.latitude + ((p.longitude - a.longitude) / (b.longitude - a.longitude) * (b.latitude - a.latitude))) < p.latitude) {
                    intersection++;
                }
            }
        }

        return (intersection & 1) == 1;
    }
}
