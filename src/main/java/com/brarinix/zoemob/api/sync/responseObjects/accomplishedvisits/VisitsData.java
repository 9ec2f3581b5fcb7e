/*
 * Top-level wrapper that Gson fills from a JSON object whose "visits" array holds
 * AccomplishedVisit records; a missing key leaves getVisits returning null.
 */
package com.brarinix.zoemob.api.sync.responseObjects.accomplishedvisits;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisitsData {
    @Expose
    @SerializedName("visits")
    private List<AccomplishedVisit> visits;

    public List<AccomplishedVisit> getVisits() {
        return visits;
    }

    public void setVisits(List<AccomplishedVisit> visits) {
        this.visits = visits;
    }
}
