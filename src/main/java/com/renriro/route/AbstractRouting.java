package com.renriro.route;

import android.os.Handler;
import android.os.Looper;

import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

/**
 * Base of the route requests. {@link #execute()} tells the listener the request started, asks the
 * subclass for the routes and reports them with the index of the shortest one, or reports a
 * failure when there are none. onRouteStart is called on the calling thread; the routes are asked
 * for on a worker thread and reported on the main thread.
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
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Route> routes = find();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(routes);
                    }
                });
            }
        }, TAG).start();
    }

    private List<Route> find() {
        List<Route> routes = null;
        try {
            routes = findRoutes();
        } catch (RuntimeException e) {
            Logger.error(TAG, "Error building the route: " + e.getMessage());
        }
        return routes;
    }

    private void report(final List<Route> routes) {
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
