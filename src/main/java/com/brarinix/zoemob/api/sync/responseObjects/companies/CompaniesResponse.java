package com.brarinix.zoemob.api.sync.responseObjects.companies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

/**
 * Reply to the companies fetch. data is null when the key is absent.
 */
public class CompaniesResponse {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private Companies data;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Companies getData() {
        return data;
    }

    public void setData(Companies data) {
        this.data = data;
    }
}
