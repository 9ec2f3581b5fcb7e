package com.brarinix.zoemob.api.sync.responseObjects.alerts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One alert from the alerts reply. The whole object is written back with Gson as the
 * fence properties, which are read again for "points", "parameters" and "info", so only the
 * fields kept here survive that round trip.
 */
public class Alert {

    @Expose
    @SerializedName("alertId")
    private String alertId;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("info")
    private Info info;

    @Expose
    @SerializedName("alertType")
    private Type alertType;

    @Expose
    @SerializedName("parameters")
    private Parameters parameters;

    /**
     * Polygon vertices, read back from the stored properties; each needs "lat" and "lon".
     */
    @Expose
    @SerializedName("points")
    private List<Point> points;

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public Type getAlertType() {
        return alertType;
    }

    public void setAlertType(Type alertType) {
        this.alertType = alertType;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
