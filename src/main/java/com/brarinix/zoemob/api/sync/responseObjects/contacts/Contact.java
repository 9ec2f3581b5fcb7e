package com.brarinix.zoemob.api.sync.responseObjects.contacts;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A customer contact as the server sends it, with its contact methods.
 */
public class Contact {

    @Expose
    @SerializedName("zfCustomerContactId")
    private String zfCustomerContactId;

    @Expose
    @SerializedName("zfCustomerId")
    private String zfCustomerId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("jobTitle")
    private String jobTitle;

    @Expose
    @SerializedName("birthday")
    private String birthday;

    @Expose
    @SerializedName("methods")
    private List<Method> methods;

    public String getZfCustomerContactId() {
        return zfCustomerContactId;
    }

    public void setZfCustomerContactId(String zfCustomerContactId) {
        this.zfCustomerContactId = zfCustomerContactId;
    }

    public String getZfCustomerId() {
        return zfCustomerId;
    }

    public void setZfCustomerId(String zfCustomerId) {
        this.zfCustomerId = zfCustomerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public void setMethods(List<Method> methods) {
        this.methods = methods;
    }
}
