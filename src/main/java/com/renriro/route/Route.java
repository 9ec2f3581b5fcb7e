package com.renriro.route;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * One route between the waypoints of a request: the line to draw on the map and the area it
 * covers. Each call to getPolylineOptions returns the same options, so styling it styles the route.
 */
public final class Route {

    private final PolylineOptions polylineOptions;
    private final LatLngBounds latLngBounds;
    private final double distanceMeters;

    Route(final PolylineOptions polylineOptions, final LatLngBounds latLngBounds, final double distanceMeters) {
        this.polylineOptions = polylineOptions;
        this.latLngBounds = latLngBounds;
        this.distanceMeters = distanceMeters;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }

    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }

    /**
     * Length of the route in metres; compared to pick the shortest route.
     */
    double getDistanceMeters() {
        return distanceMeters;
    }
}
