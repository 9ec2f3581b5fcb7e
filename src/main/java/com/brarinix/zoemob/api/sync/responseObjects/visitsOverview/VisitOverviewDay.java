/*
 * Holds one day's entry of a visits overview as Gson reads it from JSON: the day as a string and
 * its accomplished total.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visitsOverview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VisitOverviewDay
{
    /**
     * An int starting at 0, so a day without this key reads as zero rather than null.
     */
    @SerializedName("totalAccomplished")
    @Expose
    private int totalAccomplished = 0;
    @SerializedName("day")
    @Expose
    private String day;

    public int getTotalAccomplished()
    {
        return this.totalAccomplished;
    }

    public void setTotalAccomplished(int totalAccomplished)
    {
        this.totalAccomplished = totalAccomplished;
    }

    public String getDay()
    {
        return this.day;
    }

    public void setDay(String day)
    {
        this.day = day;
    }

    @Override
    public String toString()
    {
        return "VisitOverviewDay{totalAccomplished=" + this.totalAccomplished + ", day='" + this.day + '\'' + '}';
    }
}
