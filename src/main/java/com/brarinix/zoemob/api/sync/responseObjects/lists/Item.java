package com.brarinix.zoemob.api.sync.responseObjects.lists;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item of a list. All values are text; value is parsed with Float.valueOf.
 */
public class Item {

    @Expose
    @SerializedName("zfListId")
    private String zfListId;

    @Expose
    @SerializedName("zfListItemId")
    private String zfListItemId;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("value")
    private String value;

    public String getZfListId() {
        return zfListId;
    }

    public void setZfListId(String zfListId) {
        this.zfListId = zfListId;
    }

    public String getZfListItemId() {
        return zfListItemId;
    }

    public void setZfListItemId(String zfListItemId) {
        this.zfListItemId = zfListItemId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
