package com.brarinix.zoemob.api.dataAcquirer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.brarinix.zoemob.api.db.Alert2;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.fence.FenceStore;
import com.brarinix.zoemob.api.fence.FenceStoreFactory;
import com.brarinix.zoemob.api.fence.alerts.AlertsHandler;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.SignedIn;
import com.renriro.general.ZmApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Location fixes taken by the engine as the main screen starts it: stored as readings, sent to
 * the stand-in, held back while sharing is paused, and sent at once when they change an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

    private Application app;
    private StandInFixture standIn;
    private ReadingStore readings;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        // the engine is one per process and keeps the application it was made with
        Field instance = LocationEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // so is the time of the last alert sent, which holds the next one back for 30 s
        Field lastAlert = AlertsHandler.class.getDeclaredField("lastAlertTime");
        lastAlert.setAccessible(true);
        lastAlert.set(null, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        standIn = new StandInFixture(app).point("readingsURL", "alertsV2URL");
        standIn.signedUp("\"name\":\"Acme\"", "+5511999990000");
        readings = ReadingStoreFactory.create(app);
        LocationEngine.getInstance((ZmApplication) app).startForceLocationUpdates();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** A GPS fix taken secondsAgo. */
    private void fix(double lat, double lon, int secondsAgo) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime((CommonUtils.currentSeconds() - secondsAgo) * 1000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private boolean stored(int count) throws Exception {
        return StandInFixture.await(() -> {
            List<Reading2> all = readings.getReadingsByKey("asc", true);
            return all != null && all.size() == count;
        });
    }

    @Test
    public void fixBecomesAReadingThatReachesTheServer() throws Exception {
        fix(-23.5, -46.6, 300);
        assertTrue(stored(1));

        readings.flush();

        assertTrue(StandInFixture.await(() -> standIn.state("readings").length() == 1));
        assertEquals(-23.5, standIn.state("readings").getJSONObject(0).getJSONObject("readings")
                .getJSONObject("pos").getJSONObject("loc").getDouble("lat"), 0.0001);
    }

    @Test
    public void pausedSharingSendsNoReadingsUntilThePauseEnds() throws Exception {
        LocationEngine.stopSharingFor(app, 15);
        fix(-23.5, -46.6, 300);
        assertTrue(stored(1));
        readings.flush();
        Thread.sleep(500);
        assertEquals(0, standIn.state("readings").length());

        // the end of the pause has passed
        SettingsFactory.create(app).putValue("stopSharingLocation", String.valueOf(CommonUtils.currentSeconds() - 1));
        // the tracking updates come at most once a minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        fix(-23.6, -46.6, 200);
        assertTrue(stored(2));
        readings.flush();

        assertTrue(StandInFixture.await(() -> standIn.state("readings").length() == 1));
        assertEquals(-23.6, standIn.state("readings").getJSONObject(0).getJSONObject("readings")
                .getJSONObject("pos").getJSONObject("loc").getDouble("lat"), 0.0001);
    }

    @Test
    public void readingLeavingAPolygonAlertRaisesItAtOnce() throws Exception {
        standIn.seed("alerts", "{\"alertId\":11,\"alertType\":{\"code\":\"alertOut\"},\"info\":{\"status\":\"a\"},\"points\":["
                + "{\"lat\":-23.4,\"lon\":-46.7},{\"lat\":-23.4,\"lon\":-46.5},{\"lat\":-23.6,\"lon\":-46.5},{\"lat\":-23.6,\"lon\":-46.7}]}");
        FenceStore fences = FenceStoreFactory.create(app);
        fences.sync();
        assertTrue(StandInFixture.await(() -> "a".equals(fences.getByName("11").getStatus())));
        // the device was inside
        Alert2 fence = fences.getByName("11");
        fence.setTriggered(1);
        fences.save(fence);

        fix(-23.9, -46.6, 300);

        assertTrue(StandInFixture.await(() -> standIn.state("readings").length() == 1));
        assertEquals(0, fences.getByName("11").getTriggered());
    }

    @Test
    public void readingNearOnePointKeepsATriggeredDistanceAlert() throws Exception {
        standIn.seed("alerts", "{\"alertId\":13,\"alertType\":{\"code\":\"getCloseAway\"},\"info\":{\"status\":\"a\"},"
                + "\"parameters\":{\"distanceThreshold\":\"1000\"},\"points\":[{\"lat\":-23.5,\"lon\":-46.6},{\"lat\":-23.9,\"lon\":-46.6}]}");
        FenceStore fences = FenceStoreFactory.create(app);
        fences.sync();
        assertTrue(StandInFixture.await(() -> "a".equals(fences.getByName("13").getStatus())));
        // the device was close
        Alert2 fence = fences.getByName("13");
        fence.setTriggered(1);
        fences.save(fence);

        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(-23.5);
        near.setLongitude(-46.6);
        Reading2 reading = new Reading2();
        reading.setLocation(near);

        assertFalse(new AlertsHandler(app).shouldSendNow(reading));
        assertEquals(1, fences.getByName("13").getTriggered());
    }

    @Test
    public void aFenceTheSyncPassBringsRaisesItsAlertOnAFixInside() throws Exception {
        standIn.point(SignedIn.URL_KEYS);
        standIn.seed("alerts", "{\"alertId\":12,\"alertType\":{\"code\":\"alertIn\"},\"info\":{\"status\":\"a\"},\"points\":["
                + "{\"lat\":-23.4,\"lon\":-46.7},{\"lat\":-23.4,\"lon\":-46.5},{\"lat\":-23.6,\"lon\":-46.5},{\"lat\":-23.6,\"lon\":-46.7}]}");
        FenceStore fences = FenceStoreFactory.create(app);

        ZmApplication.activityResumed();
        assertTrue(StandInFixture.await(() -> "a".equals(fences.getByName("12").getStatus())));
        fix(-23.5, -46.6, 300);

        assertTrue(StandInFixture.await(() -> standIn.state("readings").length() == 1));
        assertEquals(1, fences.getByName("12").getTriggered());
    }
}
