package com.renriro.general;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renriro.general.distance.DistanceMatrix;
import com.brarinix.zoemob.api.sync2.SyncConstants;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the distance service how long the drive from an origin to a destination takes, and hands
 * the answer to a {@link Listener} as a {@link DistanceMatrix}.
 * <p>
 * The service is reached at the URL in the setting {@value #SETTING_URL}. The request is a GET
 * with the query parameters origins and destinations (each "latitude,longitude", decimal point),
 * mode=driving and departure_time (epoch seconds). The reply is a JSON object:
 * <pre>
 * {"status":"OK","rows":[{"elements":[{"status":"OK","duration":{"value":1260},"distance":{"value":5300}}]}]}
 * </pre>
 * The first element of the first row is the answer; its duration value is in seconds (the distance
 * is not used). A top-level status other than OK, an HTTP error or an unreadable reply ends in
 * {@link Listener#onError(int)} with {@link #ERROR_REQUEST}; a reply without that element with
 * {@link #ERROR_ELEMENTS}. An element whose status is not OK is a result whose DistanceMatrix
 * carries that status and no ETA.
 */
public final class DistanceMatrixFetcher {

    private static final String TAG = "DistanceMatrixFetcher";

    /**
     * Setting holding the distance service URL.
     */
    private static final String SETTING_URL = "zfDistanceMatrixURL";

    /**
     * The request failed, or the service refused it.
     */
    private static final int ERROR_REQUEST = 0;

    /**
     * The reply had no distance element for the destination.
     */
    private static final int ERROR_ELEMENTS = 1;

    private static final int TIMEOUT_MS = 15000;

    private final double originLatitude;
    private final double originLongitude;
    private final double destinationLatitude;
    private final double destinationLongitude;
    private final Listener listener;

    private DistanceMatrixFetcher(final Builder builder) {
        this.originLatitude = builder.originLatitude;
        this.originLongitude = builder.originLongitude;
        this.destinationLatitude = builder.destinationLatitude;
        this.destinationLongitude = builder.destinationLongitude;
        this.listener = builder.listener;
    }

    /**
     * Told about one fetch, on the main thread.
     */
    public interface Listener {

        /**
         * The fetch is starting; called on the thread that executes the task.
         */
        void onStart();

        void onResult(DistanceMatrix result);

        /**
         * @param error 0 when the request failed or was refused, 1 when the reply had no distance
         *              element for the destination
         */
        void onError(int error);
    }

    /**
     * Collects the coordinates and the listener of a fetch.
     */
    public static final class Builder {

        private double originLatitude;
        private double originLongitude;
        private double destinationLatitude;
        private double destinationLongitude;
        private Listener listener;

        public Builder setOrigin(final double latitude, final double longitude) {
            this.originLatitude = latitude;
            this.originLongitude = longitude;
            return this;
        }

        public Builder setDestination(final double latitude, final double longitude) {
            this.destinationLatitude = latitude;
            this.destinationLongitude = longitude;
            return this;
        }

        public Builder setListener(final Listener listener) {
            this.listener = listener;
            return this;
        }

        public DistanceMatrixFetcher build() {
            return new DistanceMatrixFetcher(this);
        }
    }

    /**
     * One fetch: {@link #execute()} calls onStart, then asks the service on a worker thread and
     * reports the outcome on the main thread.
     */
    public final class FetchTask {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void execute() {
            if (listener != null) {
                listener.onStart();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            }, TAG).start();
        }

        private void fetch() {
            final int requestTime = CommonUtils.currentSeconds();
            try {
                final String baseUrl = SyncConstants.getSetting(SETTING_URL);
                if (TextUtils.isEmpty(baseUrl)) {
                    Logger.error(TAG, "No distance service URL in setting " + SETTING_URL);
                    postError(ERROR_REQUEST);
                    return;
                }

                final JSONObject reply = new JSONObject(request(baseUrl, requestTime));
                if (!"OK".equals(reply.optString("status"))) {
                    Logger.error(TAG, "Distance service refused the request: " + reply.optString("status"));
                    postError(ERROR_REQUEST);
                    return;
                }

                final JSONArray rows = reply.optJSONArray("rows");
                final JSONObject row = rows != null ? rows.optJSONObject(0) : null;
                final JSONArray elements = row != null ? row.optJSONArray("elements") : null;
                final JSONObject element = elements != null ? elements.optJSONObject(0) : null;
                if (element == null) {
                    postError(ERROR_ELEMENTS);
                    return;
                }

                final String elementStatus = element.optString("status");
                if (!"OK".equals(elementStatus)) {
                    postResult(new DistanceMatrix(TextUtils.isEmpty(elementStatus) ? "UNKNOWN" : elementStatus,
                            requestTime, null));
                    return;
                }

                final JSONObject duration = element.optJSONObject("duration");
                Integer eta = null;
                if (duration != null && duration.has("value")) {
                    eta = requestTime + duration.getInt("value");
                }
                postResult(new DistanceMatrix(null, requestTime, eta));
            } catch (IOException | JSONException | RuntimeException e) {
                Logger.error(TAG, "Distance request failed: " + e.getMessage());
                postError(ERROR_REQUEST);
            }
        }

        private String request(final String baseUrl, final int departureTime) throws IOException {
            return get(baseUrl, String.format(Locale.US,
                    "origins=%.6f,%.6f&destinations=%.6f,%.6f&mode=driving&departure_time=%d",
                    originLatitude, originLongitude, destinationLatitude, destinationLongitude, departureTime));
        }

        private void postResult(final DistanceMatrix result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }

        private void postError(final int error) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * GETs baseUrl with the query appended and answers the body; a status other than 200 throws.
     * Blocks, so it runs off the main thread. Routing asks its directions service through it too.
     */
    public static String get(final String baseUrl, final String query) throws IOException {
        final URL url = new URL(baseUrl + (baseUrl.contains("?") ? "&" : "?") + query);

        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
