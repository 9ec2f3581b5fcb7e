package com.brarinix.zoemob.api.sync.responseObjects.visitCancelReasons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One visit cancel reason of a company. Ids and the target stay text and are parsed
 * with Long.valueOf by callers.
 */
public class VisitCancelReason {

    @Expose
    @SerializedName("zfVisitCancelReasonId")
    private String zfVisitCancelReasonId;

    @Expose
    @SerializedName("accountId")
    private String accountId;

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("monthlyOccurrenceTarget")
    private String monthlyOccurrenceTarget;

    @Expose
    @SerializedName("description")
    private String description;

    public String getZfVisitCancelReasonId() {
        return zfVisitCancelReasonId;
    }

    public void setZfVisitCancelReasonId(String zfVisitCancelReasonId) {
        this.zfVisitCancelReasonId = zfVisitCancelReasonId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getMonthlyOccurrenceTarget() {
        return monthlyOccurrenceTarget;
    }

    public void setMonthlyOccurrenceTarget(String monthlyOccurrenceTarget) {
        this.monthlyOccurrenceTarget = monthlyOccurrenceTarget;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
