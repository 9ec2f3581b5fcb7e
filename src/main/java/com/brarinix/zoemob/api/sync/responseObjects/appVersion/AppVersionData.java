package com.brarinix.zoemob.api.sync.responseObjects.appVersion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Latest version known to the server. updateCode is boxed, so a missing key is null
 * and the caller's intValue() throws.
 */
public class AppVersionData {

    @Expose
    @SerializedName("updateCode")
    private Integer updateCode;

    @Expose
    @SerializedName("lastVersion")
    private String lastVersion;

    public Integer getUpdateCode() {
        return updateCode;
    }

    public void setUpdateCode(Integer updateCode) {
        this.updateCode = updateCode;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }
}
