/*
 * Holds one alert point as parsed by Gson; every field is typed Object, so no value is checked or
 * converted.
 */
package com.brarinix.zoemob.api.sync.responseObjects.alerts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Point {

    /**
     * Gson turns a JSON value read into Object into a Double for numbers, a String for strings and
     * a map for objects, so an id sent as 7 comes back as 7.0 and needs casting before use.
     */
    @Expose
    @SerializedName("alertPointId")
    private Object alertPointId;
    @Expose
    @SerializedName("lon")
    private Object lon;
    @Expose
    @SerializedName("lat")
    private Object lat;
    @Expose
    @SerializedName("alertId")
    private Object alertId;

    public Object getAlertPointId() {
        return alertPointId;
    }

    public void setAlertPointId(Object alertPointId) {
        this.alertPointId = alertPointId;
    }

    public Object getLon() {
        return lon;
    }

    public void setLon(Object lon) {
        this.lon = lon;
    }

    public Object getLat() {
        return lat;
    }

    public void setLat(Object lat) {
        this.lat = lat;
    }

    public Object getAlertId() {
        return alertId;
    }

    public void setAlertId(Object alertId) {
        this.alertId = alertId;
    }
}
