package com.brarinix.zoemob.api.db;

import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a base class that wraps an entity in the alerts table
 */
public class AlertBase extends EntityBase {

    /**
     * A recordId of 0 means the alert has no stored row. AlertTable.insertAlert adopts an existing
     * record id only when it is above 0.
     */
    private long recordId = 0;

    private String alertId = null;

    private String status = null;

    private String type = null;

    /**
     * properties starts null, and readers must handle that. Alert2.setStatus creates it when it is
     * missing.
     */
    private JSONObject properties;

    private int syncTime;

    private int triggered;

    /**
     * @return the recordId
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * @param recordId
     *            the recordId to set
     */
    public void setRecordId(final long recordId) {
        this.recordId = recordId;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(final String alertId) {
        this.alertId = alertId;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(final String status) {
        this.status = status;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * @return the properties
     */
    public JSONObject getProperties() {
        return properties;
    }

    /**
     * @param properties
     *            the properties to set
     */
    public void setProperties(final JSONObject properties) {
        this.properties = properties;
    }

    /**
     * This sets the properties with a string in json format that will be converted
     * to a JSONObject
     *
     * @param propertiesString
     *            String in json format
     */
    public void setPropertiesFromString(final String propertiesString) {
        // On invalid JSON the error is logged and the previous properties object is kept, not
        // cleared.
        try {
            properties = new JSONObject(propertiesString);
        } catch (JSONException e) {
            Logger.error(this.getClass().getSimpleName(), "Error to setPropertiesString()");
        }
    }

    public int getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(final int syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * @return the triggered
     */
    public int getTriggered() {
        return triggered;
    }

    /**
     * @param triggered
     *            the triggered to set
     */
    public void setTriggered(final int triggered) {
        this.triggered = triggered;
    }
}
