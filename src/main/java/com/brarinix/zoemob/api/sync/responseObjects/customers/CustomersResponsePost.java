package com.brarinix.zoemob.api.sync.responseObjects.customers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Status;

/**
 * Reply to the customers push. data is null when the key is absent.
 */
public class CustomersResponsePost {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private Customers data;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Customers getData() {
        return data;
    }

    public void setData(Customers data) {
        this.data = data;
    }
}
