/*
 * A Volley request that decodes the response bytes as text, using the charset named in the
 * response headers, and hands them to the listener inside a SyncPayload. The payload given to the
 * constructor is filled in place, or one is created if none was passed; deliverResponse ignores
 * its argument and delivers that stored payload.
 */
package com.brarinix.zoemob.api.sync.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class SyncRequest extends Request {

    private final Response.Listener<SyncPayload> listener;
    private SyncPayload response;

    public SyncRequest(int method, String url, SyncPayload response, Response.Listener<SyncPayload> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.response = response;
        this.listener = listener;
    }

    @Override
    protected final Response<SyncPayload> parseNetworkResponse(NetworkResponse networkResponse) {
        String jsonString = null;
        try {
            jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported header charset falls back to the platform default charset.
            jsonString = new String(networkResponse.data);
        }
        // Only the body is set, so a caller's payload keeps its other fields, such as status code
        // and times.
        if (response != null) {
            response.setBody(jsonString);
        } else {
            response = new SyncPayload();
            response.setBody(jsonString);
        }

        // The cache entry comes from the response headers, per Volley's HttpHeaderParser.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    // Delivers the stored payload, which holds the parsed body
    @Override
    protected final void deliverResponse(Object response) {
        this.listener.onResponse(this.response);
    }
}
