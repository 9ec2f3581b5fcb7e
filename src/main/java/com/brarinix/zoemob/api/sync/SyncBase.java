/*
 * Base class for the sync classes: holds the context, settings store, device store and locale
 * configuration. It sends form-encoded POST requests through one Volley queue shared by all
 * instances. sendRequest delivers the raw response string, while sendModelRequest wraps a
 * SyncPayload in a SyncRequest and delivers a SyncPayload. Both merge the common fields from
 * buildHeaders with the caller's params into the POST body. Subclasses that set lastSyncTimeKey
 * get a stored last-sync time in seconds through getLastSyncTime and saveLastSyncTime; without a
 * key, both return early.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.device.DeviceStore;
import com.brarinix.zoemob.api.device.DeviceStoreFactory;
import com.brarinix.zoemob.api.sync.request.SyncPayload;
import com.brarinix.zoemob.api.sync.request.SyncRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SyncBase {

    private final String HTTP_PARAM_DEVICE_ID = "deviceId";
    private final String HTTP_PARAM_DEVICE_KEY = "deviceKey";
    private final String HTTP_PARAM_TOKEN = "token";
    private final String HTTP_PARAM_PACKAGE = "package";
    private final String HTTP_PARAM_VERSION = "version";
    private final String HTTP_PARAM_PLATFORM = "zmPlatform";

    protected boolean enabled = true;
    /**
     * Static, so every subclass and instance adds to the same queue. It is created by the first
     * request that has a non-empty URL.
     */
    protected static RequestQueue requestQueue;
    protected Context context = null;
    /**
     * Null here; subclasses assign it after super() returns, as ListSync does with
     * "listLastSyncTime".
     */
    protected String lastSyncTimeKey = null;
    protected String defaultId = "100";
    protected SettingsStore prefs = null;
    protected DeviceStore cache = null;
    protected Configuration configuration = null;

    public SyncBase(Context context) {
        this.context = context;
        prefs = SettingsFactory.create(this.context);
        cache = DeviceStoreFactory.create(this.context);
        // The configuration is read once here; buildHeaders sends its locale language with every
        // request.
        configuration = this.context.getResources().getConfiguration();
    }

    public final void disable() {
        enabled = false;
    }

    public final void sendRequest(String url, Map<String, String> params,
            Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        doRequest(url, params, responseListener, errorListener, false);
    }

    private void doRequest(String url, final Map<String, String> params,
            Response.Listener<String> responseListener, Response.ErrorListener errorListener,
            boolean showErrorDialog) {
        // An empty or null URL drops the request without calling either listener, so the caller
        // gets no callback at all.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (requestQueue == null) {
            // Passing a null HttpStack lets Volley pick its default stack.
            requestQueue = Volley.newRequestQueue(context, null);
        }
        
        // Only entries with a non-empty key and value are logged, the same ones later sent; the
        // full "data" payload appears in the debug log.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                Logger.debug(getClass().getSimpleName(), "SyncURL (param) - key: " + key + " - value: " + value);
            }
        }

        Logger.debug(getClass().getSimpleName(), "SyncURL (SyncImpl): " + url);

        // If either listener is null the request is never queued, and nothing reports back.
        if (responseListener != null && errorListener != null) {
            StringRequest request = new StringRequest(Method.POST, url, responseListener, errorListener) {
                // Volley calls getParams when it encodes the POST body, so the values from
                // buildHeaders travel as form fields and settings are read at send time. Caller
                // params are put last: a caller key such as "token" replaces the common value,
                // while an empty caller value is skipped and keeps the common value.
                @Override protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> headerMap = buildHeaders();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            headerMap.put(key, value);
                        }
                    }
                    return headerMap;
                }
            };

            // 60000 ms timeout, one retry, multiplier 1.0. Volley grows the timeout by timeout ×
            // multiplier on a retry, so the second attempt waits 120000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            requestQueue.add(request);
        }
    }

    public final void sendModelRequest(String url, SyncPayload syncPayload, Map<String, String> params,
            Response.Listener<SyncPayload> responseListener, Response.ErrorListener errorListener) {
        doModelRequest(url, syncPayload, params, responseListener, errorListener, false);
    }

    private void doModelRequest(String url, SyncPayload syncPayload, final Map<String, String> params,
            Response.Listener<SyncPayload> responseListener, Response.ErrorListener errorListener,
            boolean showErrorDialog) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, null);
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                Logger.debug(getClass().getSimpleName(), "SyncURL (param) - key: " + key + " - value: " + value);
            }
        }

        Logger.debug(getClass().getSimpleName(), "SyncURL (SyncImpl): " + url);

        if (responseListener != null && errorListener != null) {
            // Same flow as doRequest, except that SyncRequest carries the payload object and hands
            // the response listener a SyncPayload.
            SyncRequest request = new SyncRequest(Method.POST, url, syncPayload, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> headerMap = buildHeaders();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            headerMap.put(key, value);
                        }
                    }
                    return headerMap;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            requestQueue.add(request);
        }
    }

    /**
     * Returns 0 when no key is set or nothing is stored yet. A stored value that is not a plain
     * integer makes parseInt throw NumberFormatException.
     */
    public final int getLastSyncTime() {
        if (lastSyncTimeKey == null) {
            return 0;
        }

        String strLastSyncTime = this.prefs.getValue(lastSyncTimeKey);
        if (strLastSyncTime == null) {
            return 0;
        }

        return Integer.parseInt(strLastSyncTime);
    }

    protected final void saveLastSyncTime() {
        if (lastSyncTimeKey == null) {
            return;
        }
        // Stored as decimal seconds text so getLastSyncTime can parse it back and compare it with
        // CommonUtils.currentSeconds().
        this.prefs.putValue(lastSyncTimeKey,
                CommonUtils.longMillisToSeconds(Long.valueOf(System.currentTimeMillis())) + "");
    }

    /**
     * A fresh map is built on each call, so callers may add to it. A value that is absent, such as
     * a setting never written, leaves its key out: Volley refuses null values.
     */
    protected final Map<String, String> buildHeaders() {
        Map<String, String> headersMap = new HashMap<String, String>();

        headersMap.put(HTTP_PARAM_TOKEN, this.prefs.getValue("httpToken"));
        headersMap.put(HTTP_PARAM_DEVICE_ID,
                this.prefs.getValue(HTTP_PARAM_DEVICE_ID));
        headersMap.put(HTTP_PARAM_DEVICE_KEY,
                this.prefs.getValue(HTTP_PARAM_DEVICE_KEY));
        headersMap.put(HTTP_PARAM_PACKAGE, context.getPackageName());
        headersMap.put(HTTP_PARAM_PLATFORM, "android-zf3");
        headersMap.put("sysPropLocale",
                this.configuration.locale.getLanguage());

        try {
            // If the package lookup throws, the version field is left out and the error is only
            // logged.
            headersMap.put(HTTP_PARAM_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionName);
        } catch (Exception e) {
            Logger.error(getClass().getName(),
                    "Could not get package version number: " + e.getMessage());
        }

        headersMap.values().removeAll(Collections.singleton(null));
        return headersMap;
    }
}
