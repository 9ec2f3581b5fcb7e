package com.brarinix.zoemob.api.sync.responseObjects.Users;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One represented user of an app user. The list is stored as JSON and read back by
 * key, so userId and email keep these names; both stay text.
 */
public class User {

    @Expose
    @SerializedName("userId")
    private String userId;

    @Expose
    @SerializedName("email")
    private String email;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
