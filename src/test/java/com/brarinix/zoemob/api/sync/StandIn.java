package com.brarinix.zoemob.api.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.settings.SettingsFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import stubs.server.StandInServer;

/**
 * The server stand-in for one test: a fresh database and application, the device the stand-in
 * knows, and the settings keys pointing at it.
 */
public final class StandIn {

    static final long DEVICE = 7001;
    static final long COMPANY = 101;
    static final long ACCOUNT = 501;
    static final long USER = 1001;

    final StandInServer server;
    final Context context;
    /** Everything posted on the default EventBus while this stand-in runs. */
    final List<Object> events = new CopyOnWriteArrayList<>();

    StandIn(final String... settingsKeysAndPaths) throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        server = new StandInServer(0).start();
        for (int i = 0; i + 1 < settingsKeysAndPaths.length; i += 2) {
            put(settingsKeysAndPaths[i], server.url(settingsKeysAndPaths[i + 1]));
        }
        put("deviceId", "" + DEVICE);
        put("deviceKey", "k" + DEVICE);
        put("httpToken", "t" + DEVICE);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(final Object event) {
        events.add(event);
    }

    /** Waits for an event of that type matching the test, and answers it (null when none came). */
    <T> T event(final Class<T> type, final java.util.function.Predicate<T> test) throws Exception {
        final Object[] found = new Object[1];
        waitFor(() -> {
            for (final Object e : events) {
                if (type.isInstance(e) && test.test(type.cast(e))) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    void put(final String key, final String value) {
        SettingsFactory.create(context).putValue(key, value);
    }

    /** The device, its company and app user. */
    StandIn withAccount() throws Exception {
        seed("devices", "{\"deviceId\":" + DEVICE + ",\"deviceKey\":\"k" + DEVICE + "\"}");
        seed("companies", "{\"zfCompanyId\":" + COMPANY + ",\"accountId\":" + ACCOUNT
                + ",\"visitResults\":[{\"zfVisitResultId\":201,\"result\":\"Sold\"}]}");
        seed("appUsers", "{\"zfAppUserId\":" + USER + ",\"accountId\":" + ACCOUNT + ",\"name\":\"Ana\",\"activeDeviceId\":" + DEVICE + "}");
        return this;
    }

    JSONArray seed(final String table, final String json) throws Exception {
        return new JSONObject(call("POST", "/seed/" + table, json)).getJSONArray("data");
    }

    /** Empties the stand-in's tables. */
    void reset() throws Exception {
        call("POST", "/reset", "");
    }

    JSONArray state(final String table) throws Exception {
        return new JSONObject(call("GET", "/state/" + table, null)).getJSONArray("data");
    }

    void stop() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private String call(final String method, final String path, final String body) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper for half a second, for replies that should change nothing. */
    static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
