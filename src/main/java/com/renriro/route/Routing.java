package com.renriro.route;

import android.text.TextUtils;

import com.brarinix.zoemob.api.sync2.SyncConstants;
import com.brarinix.zoemob.api.util.Logger;
import com.renriro.general.DistanceMatrixFetcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The route through a day's visits, asked of the directions service at the URL in the setting
 * {@value #SETTING_URL}. The request is a GET with the query parameters waypoints (each
 * "latitude,longitude", decimal point, joined by "|", in the order given), mode, alternatives,
 * optimize and, when set, language and key. The reply is a JSON object:
 * <pre>
 * {"status":"OK","routes":[{"points":[{"lat":-23.55,"lng":-46.63},...],
 *   "bounds":{"northeast":{"lat":..,"lng":..},"southwest":{"lat":..,"lng":..}},"distance":{"value":5300}}]}
 * </pre>
 * Each route becomes a {@link Route}: its points the polyline, its bounds, its distance in metres.
 * A status other than OK, an HTTP error or an unreadable reply fails the request.
 * <p>
 * Built through {@link RouteRequestBuilder}; needs at least two waypoints, fewer fail the request.
 */
public final class Routing extends AbstractRouting {

    private static final String TAG = "Routing";

    /**
     * Setting holding the directions service URL.
     */
    private static final String SETTING_URL = "zfDirectionsURL";

    private final List<LatLng> waypoints;
    private final TravelMode travelMode;
    private final boolean alternativeRoutes;
    private final boolean optimize;
    private final String language;
    private final String key;

    private Routing(final RouteRequestBuilder builder) {
        super(builder.listener);
        this.waypoints = builder.waypoints;
        this.travelMode = builder.travelMode;
        this.alternativeRoutes = builder.alternativeRoutes;
        this.optimize = builder.optimize;
        this.language = builder.language;
        this.key = builder.key;
    }

    @Override
    protected List<Route> findRoutes() {
        final StringBuilder points = new StringBuilder();
        int count = 0;
        for (LatLng point : waypoints) {
            if (point == null) {
                continue;
            }
            points.append(count++ > 0 ? "|" : "")
                    .append(String.format(Locale.US, "%.6f,%.6f", point.latitude, point.longitude));
        }
        if (count < 2) {
            return null;
        }

        try {
            final String baseUrl = SyncConstants.getSetting(SETTING_URL);
            if (TextUtils.isEmpty(baseUrl)) {
                Logger.error(TAG, "No directions service URL in setting " + SETTING_URL);
                return null;
            }
            final JSONObject reply = new JSONObject(request(baseUrl, points.toString()));
            if (!"OK".equals(reply.optString("status"))) {
                Logger.error(TAG, "Directions service refused the request: " + reply.optString("status"));
                return null;
            }

            final List<Route> routes = new ArrayList<>();
            final JSONArray found = reply.getJSONArray("routes");
            for (int i = 0; i < found.length(); i++) {
                final JSONObject route = found.getJSONObject(i);
                final PolylineOptions polylineOptions = new PolylineOptions();
                final JSONArray routePoints = route.getJSONArray("points");
                for (int p = 0; p < routePoints.length(); p++) {
                    polylineOptions.add(latLng(routePoints.getJSONObject(p)));
                }
                final JSONObject bounds = route.getJSONObject("bounds");
                routes.add(new Route(polylineOptions,
                        new LatLngBounds(latLng(bounds.getJSONObject("southwest")), latLng(bounds.getJSONObject("northeast"))),
                        route.getJSONObject("distance").getDouble("value")));
            }
            return routes;
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "Directions request failed: " + e.getMessage());
            return null;
        }
    }

    private static LatLng latLng(final JSONObject point) throws JSONException {
        return new LatLng(point.getDouble("lat"), point.getDouble("lng"));
    }

    private String request(final String baseUrl, final String points) throws IOException {
        String query = "waypoints=" + URLEncoder.encode(points, "UTF-8")
                + "&mode=" + travelMode.name().toLowerCase(Locale.US)
                + "&alternatives=" + alternativeRoutes + "&optimize=" + optimize;
        if (!TextUtils.isEmpty(language)) {
            query += "&language=" + URLEncoder.encode(language, "UTF-8");
        }
        if (!TextUtils.isEmpty(key)) {
            query += "&key=" + URLEncoder.encode(key, "UTF-8");
        }
        return DistanceMatrixFetcher.get(baseUrl, query);
    }

    /**
     * Collects the request; {@link #build()} makes the Routing to execute.
     */
    public static final class RouteRequestBuilder {

        private RouteListener listener;
        private List<LatLng> waypoints = Collections.emptyList();
        private TravelMode travelMode = TravelMode.DRIVING;
        private boolean alternativeRoutes;
        private boolean optimize;
        private String language;
        private String key;

        public RouteRequestBuilder travelMode(final TravelMode travelMode) {
            this.travelMode = travelMode == null ? TravelMode.DRIVING : travelMode;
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

        public RouteRequestBuilder alternativeRoutes(final boolean alternativeRoutes) {
            this.alternativeRoutes = alternativeRoutes;
            return this;
        }

        /**
         * Whether the service may reorder the waypoints between the first and the last.
         */
        public RouteRequestBuilder optimize(final boolean optimize) {
            this.optimize = optimize;
            return this;
        }

        public RouteRequestBuilder language(final String language) {
            this.language = language;
            return this;
        }

        public RouteRequestBuilder key(final String key) {
            this.key = key;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
