/*
 * Holds one notification's row id, times, viewed flag, company id, event type, foreign id, status,
 * where text and JSON payload, with plain getters and setters. NotificationTable writes each field
 * to its own column and reads it back.
 */
package com.brarinix.zoemob.api.db;

import org.json.JSONObject;

/**
 * Lightweight class for notification data storage
 */
class NotificationBase extends EntityBase {
    /**
     * Starts at 0, unlike the -1 default used by the visit and photo holders.
     */
    protected long rowId = 0;
    protected int syncTime = 0;
    protected int timestamp = 0;
    /**
     * NotificationTable.onEvent deletes rows whose _cTime is below the limit it is given.
     */
    protected int cTime = 0; // used to delete old records
    /**
     * NotificationTable.markViewed changes this from 0 to 1.
     */
    protected int viewed = 0; // is notification viewed once

    protected long companyForeignId = 0;

    /**
     * Defaults to an empty string, while foreignId and status default to null.
     */
    protected String eventType = "";
    protected String foreignId = null;

    protected String status = null;

    protected String where = null;
    /**
     * Stored as its toString text; when that text fails to parse on reading, this stays null.
     */
    protected JSONObject jsonData = null;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public long getCompanyForeignId() {
        return companyForeignId;
    }

    public void setCompanyForeignId(long companyForeignId) {
        this.companyForeignId = companyForeignId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(int syncTime) {
        this.syncTime = syncTime;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getCTime() {
        return cTime;
    }

    public void setCTime(int cTime) {
        this.cTime = cTime;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    public int getViewed() {
        return viewed;
    }

    public void setViewed(int viewed) {
        this.viewed = viewed;
    }

}
