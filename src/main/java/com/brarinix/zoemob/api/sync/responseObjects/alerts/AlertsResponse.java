package com.brarinix.zoemob.api.sync.responseObjects.alerts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

import java.util.List;

/**
 * Reply to the alerts fetch. data is null, not empty, when the key is absent.
 */
public class AlertsResponse {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private List<Alert> data;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<Alert> getData() {
        return data;
    }

    public void setData(List<Alert> data) {
        this.data = data;
    }
}
