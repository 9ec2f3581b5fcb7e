/*
 * Holds one customer stage from JSON, with each of its four string fields bound by Gson to the key
 * in its @SerializedName and left null when that key is absent. The class defines no toString, so
 * printing it, as Customer.toString does, shows only the default class name and hash.
 */
package com.brarinix.zoemob.api.sync.responseObjects.customers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomerStage {

    @Expose
    @SerializedName("zfCustomerStageId")
    private String zfCustomerStageId;

    @Expose
    @SerializedName("stage")
    private String stage;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * The value stays text as received and is not converted to a number here.
     */
    @Expose
    @SerializedName("defaultVisitDuration")
    private String defaultVisitDuration;

    public String getZfCustomerStageId() {
        return zfCustomerStageId;
    }

    public void setZfCustomerStageId(String zfCustomerStageId) {
        this.zfCustomerStageId = zfCustomerStageId;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultVisitDuration() {
        return defaultVisitDuration;
    }

    public void setDefaultVisitDuration(String defaultVisitDuration) {
        this.defaultVisitDuration = defaultVisitDuration;
    }
}
