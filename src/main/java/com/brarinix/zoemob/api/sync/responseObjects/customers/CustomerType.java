package com.brarinix.zoemob.api.sync.responseObjects.customers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Type nested inside Customer. Its fields are text and null when absent.
 */
public class CustomerType {

    @Expose
    @SerializedName("zfCustomerTypeId")
    private String zfCustomerTypeId;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("description")
    private String description;

    public String getZfCustomerTypeId() {
        return zfCustomerTypeId;
    }

    public void setZfCustomerTypeId(String zfCustomerTypeId) {
        this.zfCustomerTypeId = zfCustomerTypeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
