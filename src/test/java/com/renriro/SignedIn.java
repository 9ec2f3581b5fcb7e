package com.renriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.zoemob.api.account.DeviceSignupRequest;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.ModeHolder;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.ui.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * A device signed up to a company through the server stand-in (as TermsActivity does), with every
 * URL setting pointing at the stand-in; then the main screen as the app opens it.
 */
public final class SignedIn {

    public static final String[] URL_KEYS = {"zfCompaniesURL", "zfCheckInOutURL", "zfPlannedVisitsURL",
            "zfAccomplishedVisitsURL", "zfAccomplishedPagURL", "zfCustomerPagURL", "zfQuizAnswersURL",
            "zfListsURL", "zfDistanceMatrixURL", "devicesURL", "appVersionURL", "appUsersURL", "alertsV2URL",
            "statisticsURL", "readingsURL", "imagesURL", "deviceInfoURL", "deviceCommunicationsURL",
            "zfDeviceSignupURL", "zfVisitsOverviewURL"};

    public final Context context = RuntimeEnvironment.getApplication();
    public final StandInFixture standIn;
    public final JSONObject company;
    public final long appUserId;
    private ActivityController<MainActivity> controller;

    /** The company's fields as JSON text (zfServiceId 2 is this app's service). */
    public SignedIn(String companyFields) throws Exception {
        TestDatabase.reset();
        // A main-thread delivery queued by an earlier test is dropped with its looper, which leaves
        // the bus's poster marked busy for good: each app starts with a bus of its own.
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        standIn = new StandInFixture(context).point(URL_KEYS);
        standIn.server.url("");
        company = standIn.signedUp("\"companyName\":\"Clinic\",\"zfServiceId\":2" + companyFields, "+5511988887777");
        appUserId = standIn.state("appUsers").getJSONObject(0).getLong("zfAppUserId");
        final int[] result = {0};
        DeviceSignupRequest request = new DeviceSignupRequest(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.what;
            }
        });
        request.setPhoneLineNumber("+5511988887777");
        request.sendSignup("signup", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result[0]);
        // The companies sync links each company to its app user, as the app's first sync does.
        CompaniesSynced synced = new CompaniesSynced();
        EventBus.getDefault().register(synced);
        CompanyStoreFactory.create(context).sync();
        assertTrue(await(() -> synced.done));
        EventBus.getDefault().unregister(synced);
    }

    /** Notes the end of a companies sync, which posts ModeHolder 1. */
    public static final class CompaniesSynced {
        volatile boolean done;

        @Subscribe
        public void onEvent(ModeHolder holder) {
            done = true;
        }
    }

    public long customer(String name) throws Exception {
        return standIn.seed("customers", new JSONObject().put("accountId", company.get("accountId")).put("name", name)
                .put("lat", -23.55).put("lon", -46.63).toString()).getJSONObject(0).getLong("zfCustomerId");
    }

    /** A planned visit of the signed-in user on the server, from start (epoch seconds) for an hour. */
    public long plan(long customerId, long start, String status) throws Exception {
        return standIn.seed("plannedVisits", new JSONObject().put("zfAppUserId", appUserId).put("zfCompanyId", company.get("zfCompanyId")).put("zfCustomerId", customerId)
                .put("startTime", start).put("endTime", start + 3600).put("title", "Visit " + customerId)
                .put("status", status).toString()).getJSONObject(0).getLong("zfPlannedVisitId");
    }

    public long companyId() throws Exception {
        return company.getLong("zfCompanyId");
    }

    public long accountId() throws Exception {
        return company.getLong("accountId");
    }

    public MainActivity main() {
        return main(null);
    }

    /** The main screen started with the given extras (none when null), its permissions granted. */
    public MainActivity main(Intent extras) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(context, MainActivity.class);
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIn.stop();
    }

    /** Lays a view out on a phone-sized screen (a pager's page off screen has had no layout pass). */
    public static void layOut(android.view.View view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A location reading of the device, stored as its location engine stores one. */
    public static void reading(Context context, double latitude, double longitude, int timestamp) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Reading2 reading = new Reading2();
        reading.setLocation(location);
        reading.setTimestamp(timestamp);
        ReadingStoreFactory.create(context).addReading(reading);
    }

    public static boolean await(Callable<Boolean> condition) throws Exception {
        return StandInFixture.await(condition);
    }
}
