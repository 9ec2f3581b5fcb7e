package com.brarinix.zoemob.api.sync.responseObjects.contacts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One way to reach a contact (its type and value), as the server sends it.
 */
public class Method {

    @Expose
    @SerializedName("zfCustomerContactMethodId")
    private String zfCustomerContactMethodId;

    @Expose
    @SerializedName("zfCustomerContactId")
    private String zfCustomerContactId;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("value")
    private String value;

    public String getZfCustomerContactMethodId() {
        return zfCustomerContactMethodId;
    }

    public void setZfCustomerContactMethodId(String zfCustomerContactMethodId) {
        this.zfCustomerContactMethodId = zfCustomerContactMethodId;
    }

    public String getZfCustomerContactId() {
        return zfCustomerContactId;
    }

    public void setZfCustomerContactId(String zfCustomerContactId) {
        this.zfCustomerContactId = zfCustomerContactId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
