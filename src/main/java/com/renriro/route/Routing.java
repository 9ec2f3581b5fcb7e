package com.renriro.route;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The route through a day's visits, built on the device: straight segments from each waypoint to
 * the next, in the order given. No directions service is asked, so the travel mode, alternatives,
 * optimisation, language and key of the request are accepted but do not change the route, and the
 * result is always a single route.
 * <p>
 * Built through {@link RouteRequestBuilder}; needs at least two waypoints, fewer fail the request.
 */
public final class Routing extends AbstractRouting {

    private final List<LatLng> waypoints;

    private Routing(final RouteRequestBuilder builder) {
        super(builder.listener);
        this.waypoints = builder.waypoints;
    }

    @Override
    protected List<Route> findRoutes() {
        if (waypoints == null || waypoints.size() < 2) {
            return null;
        }

        final PolylineOptions polylineOptions = new PolylineOptions();
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        final float[] segment = new float[1];
        double distanceMeters = 0;
        LatLng previous = null;

        for (LatLng point : waypoints) {
            if (point == null) {
                continue;
            }
            polylineOptions.add(point);
            boundsBuilder.include(point);
            if (previous != null) {
                Location.distanceBetween(previous.latitude, previous.longitude,
                        point.latitude, point.longitude, segment);
                distanceMeters += segment[0];
            }
            previous = point;
        }

        if (polylineOptions.getPoints().size() < 2) {
            return null;
        }

        final List<Route> routes = new ArrayList<>();
        routes.add(new Route(polylineOptions, boundsBuilder.build(), distanceMeters));
        return routes;
    }

    /**
     * Collects the request; {@link #build()} makes the Routing to execute.
     */
    public static final class RouteRequestBuilder {

        private RouteListener listener;
        private List<LatLng> waypoints = Collections.emptyList();

        /**
         * Accepted for the form of the request; straight segments are the same for every mode.
         */
        public RouteRequestBuilder travelMode(final TravelMode travelMode) {
            return this;
        }

        public RouteRequestBuilder withListener(final RouteListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The points to pass through, in order. The list is copied.
         */
        public RouteRequestBuilder waypoints(final List<LatLng> waypoints) {
            this.waypoints = waypoints == null ? Collections.<LatLng>emptyList() : new ArrayList<>(waypoints);
            return this;
        }

        /**
         * Accepted for the form of the request; the result is always a single route.
         */
        public RouteRequestBuilder alternativeRoutes(final boolean alternativeRoutes) {
            return this;
        }

        /**
         * Accepted for the form of the request; the waypoints are always kept in the order given.
         */
        public RouteRequestBuilder optimize(final boolean optimize) {
            return this;
        }

        /**
         * Accepted for the form of the request; the route has no text to translate.
         */
        public RouteRequestBuilder language(final String language) {
            return this;
        }

        /**
         * Accepted for the form of the request; no service is asked, so no key is sent.
         */
        public RouteRequestBuilder key(final String key) {
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
