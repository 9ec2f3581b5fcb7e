package com.renriro.route;

import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

/**
 * Base of the route requests. {@link #execute()} tells the listener the request started, asks the
 * subclass for the routes and reports them with the index of the shortest one, or reports a
 * failure when there are none. Everything runs on the calling thread.
 */
public abstract class AbstractRouting {

    private static final String TAG = "AbstractRouting";

    /**
     * How the route is travelled.
     */
    public enum TravelMode {
        DRIVING,
        WALKING,
        BICYCLING,
        TRANSIT
    }

    private final RouteListener listener;

    protected AbstractRouting(final RouteListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the routes of the request.
     *
     * @return the routes, or null or an empty list when none can be built
     */
    protected abstract List<Route> findRoutes();

    /**
     * Runs the request and reports it to the listener, if one was given.
     */
    public final void execute() {
        if (listener != null) {
            listener.onRouteStart();
        }

        List<Route> routes = null;
        try {
            routes = findRoutes();
        } catch (RuntimeException e) {
            Logger.error(TAG, "Error building the route: " + e.getMessage());
        }

        if (listener == null) {
            return;
        }
        if (routes == null || routes.isEmpty()) {
            listener.onRouteFailed();
            return;
        }

        int shortest = 0;
        for (int i = 1; i < routes.size(); i++) {
            if (routes.get(i).getDistanceMeters() < routes.get(shortest).getDistanceMeters()) {
                shortest = i;
            }
        }
        listener.onRoutesLoaded(routes, shortest);
    }
}
