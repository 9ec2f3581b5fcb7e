package com.brarinix.zoemob.api.sync.responseObjects.appUsers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

import java.util.List;

/**
 * Reply to the app users fetch. data is null, not empty, when the key is absent.
 */
public class AppUsersResponse {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private List<AppUser> data;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<AppUser> getData() {
        return data;
    }

    public void setData(List<AppUser> data) {
        this.data = data;
    }
}
