package com.brarinix.zoemob.api.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarinix.zoemob.api.settings.SettingsFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

/**
 * The server stand-in for one test: started on a free port of 127.0.0.1, reached by the app
 * through its settings keys, seeded and read back through its admin paths.
 */
public final class StandInFixture {

    public final StandInServer server;
    private final Context context;

    public StandInFixture(Context context) throws Exception {
        this.context = context;
        // Volley's queue is static and bound to the application of the test that made it.
        if (SyncBase.requestQueue != null) {
            SyncBase.requestQueue.stop();
            SyncBase.requestQueue = null;
        }
        server = new StandInServer(0).start();
    }

    public void stop() {
        server.stop();
    }

    /** Points each settings key at the stand-in path of the same name less "URL". */
    public StandInFixture point(String... keys) {
        for (String key : keys) {
            SettingsFactory.create(context).putValue(key, server.url(key.substring(0, key.length() - 3)));
        }
        return this;
    }

    public JSONArray seed(String table, String json) throws Exception {
        return new JSONObject(call("POST", "seed/" + table, json)).getJSONArray("data");
    }

    public JSONArray state(String table) throws Exception {
        return new JSONObject(call("GET", "state/" + table, null)).getJSONArray("data");
    }

    /**
     * Seeds a company (its fields as JSON text), a device on the phone whose id and key the settings
     * then hold, and an app user "Ana" of the company active on it, as after a sign-up. Answers the
     * company.
     */
    public JSONObject signedUp(String companyFields, String phone) throws Exception {
        JSONObject company = seed("companies", "{" + companyFields + "}").getJSONObject(0);
        JSONObject device = seed("devices", new JSONObject().put("phoneNumber", phone).toString()).getJSONObject(0);
        seed("appUsers", new JSONObject().put("accountId", company.get("accountId")).put("name", "Ana")
                .put("phoneNumber", phone).put("activeDeviceId", device.get("deviceId")).toString());
        SettingsFactory.create(context).putValue("deviceId", device.getString("deviceId"));
        SettingsFactory.create(context).putValue("deviceKey", device.getString("deviceKey"));
        return company;
    }

    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
