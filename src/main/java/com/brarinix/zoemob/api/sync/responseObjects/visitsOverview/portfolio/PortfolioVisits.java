/*
 * Wraps the portfolio figures found under the JSON key all, as Gson maps them; the field is null
 * when that key is absent.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PortfolioVisits
{
    @SerializedName("all")
    @Expose
    private AllPortfolioVisits all;

    public AllPortfolioVisits getAll()
    {
        return this.all;
    }

    public void setAll(AllPortfolioVisits all)
    {
        this.all = all;
    }

    @Override
    public String toString()
    {
        return "PortfolioVisits{all=" + this.all + '}';
    }
}
