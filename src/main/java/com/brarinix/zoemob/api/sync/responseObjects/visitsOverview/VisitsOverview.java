/*
 * Holds a visits summary that Gson fills from JSON: planned, accomplished and canceled counts, a
 * total duration, three averages, a per-day list and a portfolio block. Each field is read from
 * the key given in @SerializedName and marked with @Expose. The numbers are plain ints that start
 * at 0, so keys missing from the JSON read as zero. The list and the portfolio object stay null
 * and must be checked before use. Getters and setters only copy values, and no total is computed
 * here.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visitsOverview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio.PortfolioVisits;

import java.util.List;

public class VisitsOverview
{
    @SerializedName("totalPlanned")
    @Expose
    private int totalPlanned = 0;
    /**
     * Accomplished counts come split into not-planned and planned parts besides the overall total;
     * each is read on its own, with no check that they add up.
     */
    @SerializedName("totalAccomplishedNotPlanned")
    @Expose
    private int totalAccomplishedNotPlanned = 0;
    @SerializedName("totalAccomplishedPlanned")
    @Expose
    private int totalAccomplishedPlanned = 0;
    @SerializedName("totalAccomplished")
    @Expose
    private int totalAccomplished = 0;
    @SerializedName("totalPlannedCanceled")
    @Expose
    private int totalPlannedCanceled = 0;
    /**
     * The total duration is in seconds, as its key says; the averages below keep whatever units
     * the server sends.
     */
    @SerializedName("totalDurationInSeconds")
    @Expose
    private int totalDurationInSeconds = 0;
    @SerializedName("averageVisitDuration")
    @Expose
    private int averageVisitDuration = 0;
    @SerializedName("averageVisitInterval")
    @Expose
    private int averageVisitInterval = 0;
    @SerializedName("averageVisitWaitingTime")
    @Expose
    private int averageVisitWaitingTime = 0;
    /**
     * One VisitOverviewDay per entry of the JSON array, in array order; null when the key is
     * absent.
     */
    @SerializedName("days")
    @Expose
    private List<VisitOverviewDay> days;
    /**
     * Nested object whose only member holds the all-portfolio figures; null when the key is
     * absent.
     */
    @SerializedName("portfolioVisits")
    @Expose
    private PortfolioVisits portfolioVisits;

    public int getTotalPlanned()
    {
        return this.totalPlanned;
    }

    public void setTotalPlanned(int totalPlanned)
    {
        this.totalPlanned = totalPlanned;
    }

    public int getTotalAccomplishedNotPlanned()
    {
        return this.totalAccomplishedNotPlanned;
    }

    public void setTotalAccomplishedNotPlanned(int totalAccomplishedNotPlanned)
    {
        this.totalAccomplishedNotPlanned = totalAccomplishedNotPlanned;
    }

    public int getTotalAccomplishedPlanned()
    {
        return this.totalAccomplishedPlanned;
    }

    public void setTotalAccomplishedPlanned(int totalAccomplishedPlanned)
    {
        this.totalAccomplishedPlanned = totalAccomplishedPlanned;
    }

    public int getTotalAccomplished()
    {
        return this.totalAccomplished;
    }

    public void setTotalAccomplished(int totalAccomplished)
    {
        this.totalAccomplished = totalAccomplished;
    }

    public int getTotalPlannedCanceled()
    {
        return this.totalPlannedCanceled;
    }

    public void setTotalPlannedCanceled(int totalPlannedCanceled)
    {
        this.totalPlannedCanceled = totalPlannedCanceled;
    }

    public int getTotalDurationInSeconds()
    {
        return this.totalDurationInSeconds;
    }

    public void setTotalDurationInSeconds(int totalDurationInSeconds)
    {
        this.totalDurationInSeconds = totalDurationInSeconds;
    }

    public int getAverageVisitDuration()
    {
        return this.averageVisitDuration;
    }

    public void setAverageVisitDuration(int averageVisitDuration)
    {
        this.averageVisitDuration = averageVisitDuration;
    }

    public int getAverageVisitInterval()
    {
        return this.averageVisitInterval;
    }

    public void setAverageVisitInterval(int averageVisitInterval)
    {
        this.averageVisitInterval = averageVisitInterval;
    }

    public int getAverageVisitWaitingTime()
    {
        return this.averageVisitWaitingTime;
    }

    public void setAverageVisitWaitingTime(int averageVisitWaitingTime)
    {
        this.averageVisitWaitingTime = averageVisitWaitingTime;
    }

    public PortfolioVisits getPortfolioVisits()
    {
        return this.portfolioVisits;
    }

    public void setPortfolioVisits(PortfolioVisits portfolioVisits)
    {
        this.portfolioVisits = portfolioVisits;
    }

    /**
     * Returns the list object itself, so changes made through it alter this overview.
     */
    public List<VisitOverviewDay> getDays()
    {
        return this.days;
    }

    public void setDays(List<VisitOverviewDay> days)
    {
        this.days = days;
    }

    @Override
    public String toString()
    {
        // Single-line dump for logging; the nested days and portfolio print through their own
        // toString.
        return "VisitsOverview{totalPlanned=" + this.totalPlanned + ", totalAccomplishedNotPlanned=" + this.totalAccomplishedNotPlanned + ", totalAccomplishedPlanned=" + this.totalAccomplishedPlanned + ", totalPlannedCanceled=" + this.totalPlannedCanceled + ", totalDurationInSeconds=" + this.totalDurationInSeconds + ", averageVisitDuration=" + this.averageVisitDuration + ", averageVisitInterval=" + this.averageVisitInterval + ", averageVisitWaitingTime=" + this.averageVisitWaitingTime + ", days=" + this.days + ", portfolioVisits=" + this.portfolioVisits + '}';
    }
}
