package com.brarinix.zoemob.api.sync.responseObjects.lists;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One list with its items. Ids stay text and are parsed with Long.valueOf by callers.
 * This class shadows java.util.List, so the items use the full name.
 */
public class List {

    @Expose
    @SerializedName("zfListId")
    private String zfListId;

    @Expose
    @SerializedName("accountId")
    private String accountId;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("items")
    private java.util.List<Item> items;

    public String getZfListId() {
        return zfListId;
    }

    public void setZfListId(String zfListId) {
        this.zfListId = zfListId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public java.util.List<Item> getItems() {
        return items;
    }

    public void setItems(java.util.List<Item> items) {
        this.items = items;
    }
}
