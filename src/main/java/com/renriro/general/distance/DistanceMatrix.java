package com.renriro.general.distance;

/**
 * The travel estimate from the device to a visit's customer, as {@link
 * com.renriro.general.DistanceMatrixFetcher} got it from the distance service. It is kept per
 * planned visit through GeneralHelper.savePlannedVisitEta (Gson), so its fields are its stored
 * form.
 * <p>
 * A lookup the service could not answer for the destination has a status (the service's element
 * status, for example NOT_FOUND or ZERO_RESULTS) and no ETA; an answered one has no status.
 */
public final class DistanceMatrix {

    /**
     * The service's element status when the destination could not be reached; null when it was.
     */
    private String status;

    /**
     * When the estimate was asked for, in epoch seconds; the travel starts then.
     */
    private int statusTime;

    /**
     * Estimated arrival, in epoch seconds: statusTime plus the travel duration. Null when the
     * service gave no duration.
     */
    private Integer eta;

    /**
     * For Gson.
     */
    private DistanceMatrix() {
    }

    public DistanceMatrix(final String status, final int statusTime, final Integer eta) {
        this.status = status;
        this.statusTime = statusTime;
        this.eta = eta;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusTime() {
        return statusTime;
    }

    public Integer getEta() {
        return eta;
    }
}
