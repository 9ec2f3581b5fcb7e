/*
 * Holds one visit's ids, status strings, times, wait state, payloads and daylight-saving offset.
 * The ids default to -1, the times, flags and counters to 0, and the strings to null. Start and
 * end times are stored as given and shifted only when read: getStartTime and getEndTime subtract
 * dstOffset when asked for an adjusted value.
 */
package com.brarinix.zoemob.api.db;

import com.brarinix.zoemob.api.util.Logger;

public class VisitBase extends EntityBase {

    private long rowId = -1;
    private long plannedVisitForeignId = -1;
    /**
     * In VisitDetailsBase a visit with a negative customer foreign id, such as this -1 default,
     * gets no customer object.
     */
    private long customerForeignId = -1;
    private long companyForeignId = -1;
    private long accomplishedId = -1;

    private String pStatus = null;

    private String syncStatus = null;
    private int startTime = 0;
    private int endTime = 0;
    private int recordState = 0;
    private int duration = 0;
    private String payload = null;        // optional information related to visit
    private String userPayload = null;
    private int checkinTime = 0;        // time for checkin
    private int checkoutTime = 0;       // time for checkout
    private int waitTime = 0;
    private int recordFlags = 0;
    private int isWaiting = 0;
    private int waitLastNotif = 0;
    /**
     * The start and end getters subtract this when adjusted is true; the stored times themselves
     * never change.
     */
    private int dstOffset = 0;       // daylight saving time offset

    public final long getRowId() {
        return rowId;
    }
    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }
    public final long getPlannedVisitForeignId() {
        return plannedVisitForeignId;
    }
    public final void setPlannedVisitForeignId(long plannedVisitForeignId) {
        this.plannedVisitForeignId = plannedVisitForeignId;
    }
    public final long getCustomerForeignId() {
        return customerForeignId;
    }
    public final void setCustomerForeignId(long customerForeignId) {
        this.customerForeignId = customerForeignId;
    }
    public final long getCompanyForeignId() {
        return companyForeignId;
    }
    public final void setCompanyForeignId(long companyForeignId) {
        this.companyForeignId = companyForeignId;
    }
    public final long getAccomplishedId() {
        return accomplishedId;
    }
    public final void setAccomplishedId(long accomplishedId) {
        this.accomplishedId = accomplishedId;
    }
    public final String getPStatus() {
        return pStatus;
    }
    public final void setPStatus(String pStatus) {
        this.pStatus = pStatus;
    }
    public final String getSyncStatus() {
        return syncStatus;
    }
    public final void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }
    public final int getRecordFlags() {
        return recordFlags;
    }
    public final void setRecordFlags(int recordFlags) {
        this.recordFlags = recordFlags;
    }
    /**
     * Returns the stored start time, or, with adjusted true, that time minus dstOffset; for
     * example startTime 36000 and dstOffset 3600 give 32400 adjusted and 36000 otherwise. The int
     * subtraction wraps silently on overflow.
     */
    public final int getStartTime(boolean adjusted) {
        int start = startTime;
        if(adjusted) {
            try {
                start -= dstOffset;
            } catch(Exception ex) {
                Logger.error(getClass().getSimpleName(), "Error to get dstOffset()");
            }
        }
        return start;
    }
    /**
     * Stores the unadjusted value; the dstOffset shift is applied only when reading.
     */
    public final void setStartTime(int startTime) {
        this.startTime = startTime;
    }
    /**
     * Follows the same rule as getStartTime: endTime 39600 with dstOffset -3600 gives 43200 when
     * adjusted.
     */
    public final int getEndTime(boolean adjusted) {
        int end = endTime;
        if(adjusted) {
            try {
                end -= dstOffset;
            } catch(Exception ex) {
                Logger.error(getClass().getSimpleName(), "Error to get dstOffset()");
            }
        }
        return end;
    }
    public final void setEndTime(int endTime) {

        this.endTime = endTime;
    }
    public final int getDuration() {
        return duration;
    }
    /**
     * Stored as given; nothing in this class derives it from the start and end times.
     */
    public final void setDuration(int duration) {
        this.duration = duration;
    }
    public final String getPayload() {
        return payload;
    }
    public final void setPayload(String payload) {
        this.payload = payload;
    }
    public final int getCheckinTime() {
        return checkinTime;
    }
    public final void setCheckinTime(int checkinTime) {
        this.checkinTime = checkinTime;
    }
    public final int getCheckoutTime() {
        return checkoutTime;
    }
    public final void setCheckoutTime(int checkoutTime) {
        this.checkoutTime = checkoutTime;
    }
    public final int getWaitTime() {
        return waitTime;
    }
    public final void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }
    public final void setIsWaiting(int isWaiting) {
        this.isWaiting = isWaiting;
    }
    public final int getIsWaiting() {
        return isWaiting;
    }
    public final int getWaitLastNotif() {
        return waitLastNotif;
    }
    public final void setWaitLastNotif(int waitLastNotif) {
        this.waitLastNotif = waitLastNotif;
    }
    public final String getUserPayload() {
        return userPayload;
    }
    public final void setUserPayload(String userPayload) {
        this.userPayload = userPayload;
    }

    public final int getRecordState() {
        return recordState;
    }

    public final void setRecordState(int value) {
        recordState = value;
    }

    public final int getDstOffset() {
        return dstOffset;
    }

    /**
     * A new offset changes what the adjusted getters return without touching startTime or endTime.
     */
    public final void setDstOffset(int value) {dstOffset = value;}
}
