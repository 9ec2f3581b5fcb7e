/*
 * Holds three portfolio-wide counters that Gson reads from JSON under the keys size, visits and
 * uniqueVisits, each marked with @Expose. All are ints starting at 0, so a missing key reads as
 * zero. Accessors just copy values, and toString prints all three.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AllPortfolioVisits
{
    @SerializedName("size")
    @Expose
    private int size = 0;
    @SerializedName("visits")
    @Expose
    private int visits = 0;
    @SerializedName("uniqueVisits")
    @Expose
    private int uniqueVisits = 0;

    public int getSize()
    {
        return this.size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getVisits()
    {
        return this.visits;
    }

    public void setVisits(int visits)
    {
        this.visits = visits;
    }

    public int getUniqueVisits()
    {
        return this.uniqueVisits;
    }

    public void setUniqueVisits(int uniqueVisits)
    {
        this.uniqueVisits = uniqueVisits;
    }

    @Override
    public String toString()
    {
        return "AllPortfolioVisits{size=" + this.size + ", visits=" + this.visits + ", uniqueVisits=" + this.uniqueVisits + '}';
    }
}
