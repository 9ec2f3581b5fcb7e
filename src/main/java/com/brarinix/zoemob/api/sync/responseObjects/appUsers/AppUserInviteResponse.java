package com.brarinix.zoemob.api.sync.responseObjects.appUsers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

import java.util.List;

/**
 * Reply to an app user invite: the status and the invited app users under data.
 */
public class AppUserInviteResponse {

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
