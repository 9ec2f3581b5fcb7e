package com.brarinix.zoemob.api.sync.responseObjects.visitTypes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One visit type of a company. Ids and the target stay text and are parsed with
 * Long.valueOf by callers.
 */
public class VisitType {

    @Expose
    @SerializedName("zfVisitTypeId")
    private String zfVisitTypeId;

    @Expose
    @SerializedName("accountId")
    private String accountId;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("monthlyOccurrenceTarget")
    private String monthlyOccurrenceTarget;

    @Expose
    @SerializedName("description")
    private String description;

    public String getZfVisitTypeId() {
        return zfVisitTypeId;
    }

    public void setZfVisitTypeId(String zfVisitTypeId) {
        this.zfVisitTypeId = zfVisitTypeId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
