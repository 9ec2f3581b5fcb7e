package com.brarinix.zoemob.api.sync.responseObjects.companies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data block of the companies reply, holding the companies list.
 */
public class Companies {

    @Expose
    @SerializedName("companies")
    private List<Company> companies;

    public List<Company> getCompanies() {
        return companies;
    }

    public void setCompanies(List<Company> companies) {
        this.companies = companies;
    }
}
