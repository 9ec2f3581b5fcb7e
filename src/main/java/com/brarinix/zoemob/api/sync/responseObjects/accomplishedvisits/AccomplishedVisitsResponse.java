package com.brarinix.zoemob.api.sync.responseObjects.accomplishedvisits;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Pagination;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

/**
 * Reply to the accomplished visits fetch: status, the visits under data, and paging.
 * data and pagination are null when their keys are absent.
 */
public class AccomplishedVisitsResponse {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private VisitsData data;

    @Expose
    @SerializedName("pagination")
    private Pagination pagination;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public VisitsData getData() {
        return data;
    }

    public void setData(VisitsData data) {
        this.data = data;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }
}
