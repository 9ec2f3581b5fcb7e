/*
 * Requests a visits overview for a company, app user and time range, and reports the outcome as a
 * VisitsState posted on the default EventBus. Each response or request error posts one state. Code
 * 1 carries the parsed VisitsOverview. Code 0 carries no overview and covers a request error, an
 * empty body, unparseable JSON, a status other than 200 or missing data. Gson is built with
 * VisitsOverviewDeserializer, so the data part of the response is decoded by that adapter.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.engine.VisitsState;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverview;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverviewResponse;
import com.brarinix.zoemob.api.sync.deserializers.VisitsOverviewDeserializer;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class VisitsOverviewSync extends SyncBase {
    private Gson gson;

    public VisitsOverviewSync(Context ctx) {
        super(ctx);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(VisitsOverview.class, new VisitsOverviewDeserializer());
        this.gson = gsonBuilder.create();
    }

    public final void fetchVisitsOverview(long companyId, long appUserId, int startTime, int endTime) {
        String visitsOverviewURL = this.prefs.getValue("zfVisitsOverviewURL");
        // An empty or unset setting falls back to the built-in URL, which is stored for later
        // calls.
        if (TextUtils.isEmpty(visitsOverviewURL)) {
            visitsOverviewURL = "https://apis.syncservice.example/attendants/zfVisitsOverview.php";
            prefs.putValue("zfVisitsOverviewURL", visitsOverviewURL);
        }

        Map<String, String> visitsOverviewURLArgs = new HashMap<String, String>();
        JSONObject data = new JSONObject();
        try {
            data.put("startTime", startTime);
            data.put("endTime", endTime);
            data.put("zfCompanyId", companyId);
            data.put("zfAppUserId", appUserId);
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "Error to load json data!");
        }

        // "cmd" is only a form field; SyncBase always sends the request as an HTTP POST.
        visitsOverviewURLArgs.put("cmd", "GET");
        visitsOverviewURLArgs.put("data", data.toString());

        sendRequest(visitsOverviewURL, visitsOverviewURLArgs, responseListener, errorListener);
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String body) {
            // Starts as a failure; only the path that reaches the end with data sets code 1.
            VisitsState visitsState = new VisitsState();
            visitsState.setCode(0);

            if (TextUtils.isEmpty(body)) {
                EventBus.getDefault().post(visitsState);
                return;
            }

            VisitsOverviewResponse overviewResponse;
            try {
                overviewResponse = gson.fromJson(body, VisitsOverviewResponse.class);
            } catch (JsonParseException e) {
                // A parse failure is treated like a null response and posts code 0.
                overviewResponse = null;
            }
            if (overviewResponse == null || overviewResponse.getStatus() == null
                    || overviewResponse.getStatus().getCode() != 200) {
                EventBus.getDefault().post(visitsState);
                return;
            }

            VisitsOverview overview = overviewResponse.getData();
            if (overview == null) {
                EventBus.getDefault().post(visitsState);
                return;
            }

            visitsState.setCode(1);
            visitsState.setVisitsOverview(overview);

            EventBus.getDefault().post(visitsState);
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Request errors post the same code 0 as bad responses, so subscribers cannot tell the
            // two apart.
            VisitsState visitsState = new VisitsState();
            visitsState.setCode(0);

            EventBus.getDefault().post(visitsState);
        }
    };
}
