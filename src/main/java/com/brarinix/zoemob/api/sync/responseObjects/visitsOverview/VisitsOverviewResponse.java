package com.brarinix.zoemob.api.sync.responseObjects.visitsOverview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

/**
 * Reply to the visits overview fetch. data is built by VisitsOverviewDeserializer
 * and is null when the key is absent.
 */
public class VisitsOverviewResponse {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private VisitsOverview data;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public VisitsOverview getData() {
        return data;
    }

    public void setData(VisitsOverview data) {
        this.data = data;
    }
}
