package com.brarinix.zoemob.api.sync.responseObjects.alerts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Parameters block of an alert. All values are text: foreignId is parsed with
 * Long.valueOf, and the thresholds and speed are read back from the stored properties by key.
 */
public class Parameters {

    @Expose
    @SerializedName("foreignId")
    private String foreignId;

    @Expose
    @SerializedName("distanceThreshold")
    private String distanceThreshold;

    @Expose
    @SerializedName("speed")
    private String speed;

    @Expose
    @SerializedName("batteryThreshold")
    private String batteryThreshold;

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public String getDistanceThreshold() {
        return distanceThreshold;
    }

    public void setDistanceThreshold(String distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBatteryThreshold() {
        return batteryThreshold;
    }

    public void setBatteryThreshold(String batteryThreshold) {
        this.batteryThreshold = batteryThreshold;
    }
}
