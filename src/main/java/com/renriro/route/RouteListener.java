package com.renriro.route;

import java.util.List;

/**
 * Receives the progress of a route request made through {@link AbstractRouting#execute()}. Every
 * request gets onRouteStart first, then either onRoutesLoaded or onRouteFailed.
 */
public interface RouteListener {

    /**
     * The request is starting.
     */
    void onRouteStart();

    /**
     * The routes were built.
     *
     * @param routes             the routes found, never empty
     * @param shortestRouteIndex the position of the shortest one in routes
     */
    void onRoutesLoaded(List<Route> routes, int shortestRouteIndex);

    /**
     * No route could be built from the request.
     */
    void onRouteFailed();
}
