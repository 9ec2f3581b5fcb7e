/*
 * Holds three colleague-permission settings that Gson reads from the user's "config" object. They
 * are Strings, so callers compare text rather than test booleans, and Gson's string adapter reads
 * a JSON true as "true". No toString is declared, so printing an instance shows the default class
 * name and hash code.
 */
package com.brarinix.zoemob.api.sync.responseObjects.appUsers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Config {

    @Expose
    @SerializedName("allowColleaguesInvitations")
    private String allowColleaguesInvitations;
    @Expose
    @SerializedName("allowColleaguesDataAccess")
    private String allowColleaguesDataAccess;
    @Expose
    @SerializedName("allowColleaguesMapAccess")
    private String allowColleaguesMapAccess;

    public String getAllowColleaguesInvitations() {
        return allowColleaguesInvitations;
    }

    public void setAllowColleaguesInvitations(String allowColleaguesInvitations) {
        this.allowColleaguesInvitations = allowColleaguesInvitations;
    }

    public String getAllowColleaguesDataAccess() {
        return allowColleaguesDataAccess;
    }

    public void setAllowColleaguesDataAccess(String allowColleaguesDataAccess) {
        this.allowColleaguesDataAccess = allowColleaguesDataAccess;
    }

    public String getAllowColleaguesMapAccess() {
        return allowColleaguesMapAccess;
    }

    public void setAllowColleaguesMapAccess(String allowColleaguesMapAccess) {
        this.allowColleaguesMapAccess = allowColleaguesMapAccess;
    }
}
