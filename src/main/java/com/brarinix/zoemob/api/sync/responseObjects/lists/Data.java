package com.brarinix.zoemob.api.sync.responseObjects.lists;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data block of the list reply. It holds one list object, not an array.
 */
public class Data {

    @Expose
    @SerializedName("list")
    private List list;

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }
}
