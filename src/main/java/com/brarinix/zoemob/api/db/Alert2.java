/*
 * Adds typed readers and a status writer on top of the JSON properties object held by AlertBase.
 * getPolygon and getPoints both read the "points" array, one building a Polygon and the other a
 * list of Location objects. getDistanceThreshold parses a value it gets through getInfo, which
 * looks up a label inside a named sub-object. setStatus keeps the status field and
 * properties.info.status in step. Read failures are logged and turned into null, empty or zero
 * results instead of being thrown.
 */
package com.brarinix.zoemob.api.db;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.brarinix.zoemob.api.fence.alerts.Polygon;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Alert2 extends AlertBase {

    /**
     * @return a polygon for this alert
     */
    public final Polygon getPolygon() {

        JSONObject properties = null;

        // When properties is null, the has() call throws, and the catch below turns that into
        // null, the same result as a missing "points" key or a Polygon construction failure.
        try {
            properties = super.getProperties();

            if (!properties.has("points")) {
                return null;
            }

            final JSONArray polygonArray = properties.getJSONArray("points");

            final Polygon polygon = new Polygon(polygonArray);

            return polygon;

        } catch (Exception e) {
            Logger.error(getClass().getName(), "ZmAlert: Could not load polygon from json pars: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return a list of points for this alert
     */
    public final List<Location> getPoints() {

        // A missing "points" key returns null, but a failure during parsing returns the list as
        // built so far, which may be empty or partial.
        final List<Location> points = new ArrayList<Location>();

        try {
            final JSONObject properties = super.getProperties();
            if (!properties.has("points")) {
                return null;
            }

            final JSONArray pointsJson = properties.getJSONArray("points");
            final int pointsCount = pointsJson.length();
            // Each entry must be an object with lat and lon. For [{"lat":1,"lon":2},{"lat":"x"}]
            // the first Location is added, the second throws, and the loop stops with one point.
            for (int i = 0; i < pointsCount; i++) {
                final JSONObject point = pointsJson.getJSONObject(i);
                final Location location = new Location("ZmLocationProvider");
                location.setLatitude(point.getDouble("lat"));
                location.setLongitude(point.getDouble("lon"));

                points.add(location);
            }

        } catch (Exception e) {
            Logger.error(getClass().getName(), "ZmAlert: getPoints(): " + e.getMessage());
        }

        return points;
    }

    /**
     * @return get the distance threshold for this alert
     */
    public final float getDistanceThreshold() {
        // getInfo never returns null, so the empty check is the one that matters. Example:
        // {"parameters":{"distanceThreshold":"150"}} gives 150.0, while a missing key or "abc"
        // gives 0.
        final String strPar = getInfo("parameters", "distanceThreshold");

        if (strPar == null || TextUtils.isEmpty(strPar)) {
            return 0;
        }

        try {
            final Float parsedResult = Float.parseFloat(strPar);
            if (parsedResult != null) {
                return parsedResult;
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Alert - getDistanceThreshold() - parseFloat() - Message: " + e.getMessage());
        }

        return 0;

    }

    /**
     * Gets a special UX info param of the alerts.
     * 
     * @param category
     *            - the category of the param
     * @param label
     *            - the label of the param
     * @return the value coded in the select field
     */
    public final String getInfo(final String category, final String label) {

        // Every failure path returns "" rather than null: null properties, a missing category or
        // label, or a category whose value is not an object, which makes getJSONObject throw.
        final JSONObject properties = super.getProperties();
        if (properties == null) {
            return "";
        }

        try {
            if (properties.has(category)) {
                final JSONObject infoObj = properties.getJSONObject(category);
                if (infoObj.has(label)) {
                    // getString turns non-string values into text, so
                    // {"parameters":{"distanceThreshold":150}} yields "150".
                    return infoObj.getString(label);
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getInfo() ERROR: " + e.getMessage());
        }
        return "";
    }
    
    @Override
    public final void setStatus(final String status) {
        // The field is set first, so the status is updated even if the JSON update below fails.
        super.setStatus(status);
        
        JSONObject properties = super.getProperties();
        try {
            // All three branches end with properties.info.status equal to the new status: a fresh
            // properties object, an existing info object, or a new info object added to existing
            // properties.
            if (properties == null) {
                properties = new JSONObject();
                final JSONObject info = new JSONObject();
                info.put("status", status);
                properties.put("info", info);
            } else if (properties.has("info")) {
                // If "info" exists but is not an object, getJSONObject throws, the error is
                // logged, and properties are stored back without the status.
                final JSONObject info = properties.getJSONObject("info");
                info.put("status", status);
                properties.put("info", info);
            } else {
                final JSONObject info = new JSONObject();
                info.put("status", status);
                properties.put("info", info);
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "setInfo() ERROR: " + e.getMessage());
        }
        // Storing the object back is needed when the null branch created a new properties object;
        // otherwise it re-stores the same object.
        super.setProperties(properties);
    }
}
