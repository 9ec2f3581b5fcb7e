/*
 * Represents one device reading in a sync response, combining a nested Pos with battery, signal,
 * activity, connectivity and Wi-Fi values and a timestamp. Gson fills each public field from the
 * JSON key named in its SerializedName annotation. The getters and setters only read and write
 * those same fields, and toString renders all of them on one line.
 */
package com.brarinix.zoemob.api.sync.responseObjects.readings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Reading {

    /**
     * Nested position object that holds the location details; it stays null when the reading has
     * no pos key.
     */
    @SerializedName("pos")
    @Expose
    public Pos pos;
    /**
     * Boxed Float and Integer types let an absent key stay null instead of defaulting to zero;
     * unboxing such a null into a primitive throws NullPointerException.
     */
    @SerializedName("battery")
    @Expose
    public Float battery;
    @SerializedName("signal")
    @Expose
    public Float signal;
    @SerializedName("detectedActConfidence")
    @Expose
    public Float detectedActConfidence;
    /**
     * These flags arrive as JSON numbers and are kept as Integer, so callers compare them against
     * numeric values rather than testing a boolean.
     */
    @SerializedName("gpsEnabled")
    @Expose
    public Integer gpsEnabled;
    @SerializedName("visibility")
    @Expose
    public Integer visibility;
    @SerializedName("mockLocation")
    @Expose
    public Integer mockLocation;
    /**
     * Integer holds at most 2147483647, so a JSON value above that range cannot be read into this
     * field and parsing fails.
     */
    @SerializedName("timestamp")
    @Expose
    public Integer timestamp;
    @SerializedName("batteryState")
    @Expose
    public String batteryState;
    @SerializedName("connState")
    @Expose
    public String connState;
    @SerializedName("connType")
    @Expose
    public String connType;
    @SerializedName("detectedActType")
    @Expose
    public String detectedActType;
    @SerializedName("wifiSSID")
    @Expose
    public String wifiSSID;
    @SerializedName("wifiMacAddress")
    @Expose
    public String wifiMacAddress;

    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos pos) {
        this.pos = pos;
    }

    public Float getBattery() {
        return battery;
    }

    public void setBattery(Float battery) {
        this.battery = battery;
    }

    public Float getSignal() {
        return signal;
    }

    public void setSignal(Float signal) {
        this.signal = signal;
    }

    public Float getDetectedActConfidence() {
        return detectedActConfidence;
    }

    public void setDetectedActConfidence(Float detectedActConfidence) {
        this.detectedActConfidence = detectedActConfidence;
    }

    public Integer getGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(Integer gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public Integer getVisibility() {
        return visibility;
    }

    public void setVisibility(Integer visibility) {
        this.visibility = visibility;
    }

    public Integer getMockLocation() {
        return mockLocation;
    }

    public void setMockLocation(Integer mockLocation) {
        this.mockLocation = mockLocation;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public String getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(String batteryState) {
        this.batteryState = batteryState;
    }

    public String getConnState() {
        return connState;
    }

    public void setConnState(String connState) {
        this.connState = connState;
    }

    public String getConnType() {
        return connType;
    }

    public void setConnType(String connType) {
        this.connType = connType;
    }

    public String getDetectedActType() {
        return detectedActType;
    }

    public void setDetectedActType(String detectedActType) {
        this.detectedActType = detectedActType;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    @Override
    public String toString() {
        // Numbers and pos are printed bare, while text fields are wrapped in single quotes. A null
        // text field prints as 'null', which reads the same as the literal string "null". Pos has
        // no toString of its own, so pos shows in the default class-name-and-hash form rather than
        // its values.
        return "Reading{" +
                "pos=" + pos +
                ", battery=" + battery +
                ", signal=" + signal +
                ", detectedActConfidence=" + detectedActConfidence +
                ", gpsEnabled=" + gpsEnabled +
                ", visibility=" + visibility +
                ", mockLocation=" + mockLocation +
                ", timestamp=" + timestamp +
                ", batteryState='" + batteryState + '\'' +
                ", connState='" + connState + '\'' +
                ", connType='" + connType + '\'' +
                ", detectedActType='" + detectedActType + '\'' +
                ", wifiSSID='" + wifiSSID + '\'' +
                ", wifiMacAddress='" + wifiMacAddress + '\'' +
                '}';
    }
}
