package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Location readings sent through ReadingStore.flush (ReadingSync).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingSyncTest {

    private StandIn standIn;
    private ReadingStore readings;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("readingsURL", "readings").withAccount();
        readings = ReadingStoreFactory.create(standIn.context);
        final int now = CommonUtils.currentSeconds();
        reading(now - 120, -23.5);
        reading(now - 60, -23.6);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void reading(final int timestamp, final double lat) {
        final Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(-46.6);
        final Reading2 reading = new Reading2();
        reading.setReadings(new JSONObject());
        reading.setLocation(location);
        reading.setTimestamp(timestamp);
        readings.addReading(reading);
    }

    private String statuses() {
        final StringBuilder out = new StringBuilder();
        for (final Reading2 r : readings.getReadingsByKey("asc", true)) {
            out.append(r.getStatus());
        }
        return out.toString();
    }

    @Test
    public void unsentReadingsReachTheServerAndTurnSent() throws Exception {
        assertEquals("nn", statuses());

        readings.flush();

        assertTrue(StandIn.waitFor(() -> "ss".equals(statuses())));
        assertEquals(2, standIn.state("readings").length());
        final JSONObject first = standIn.state("readings").getJSONObject(0);
        assertEquals(String.valueOf(StandIn.DEVICE), first.getString("deviceId"));
        assertEquals(-23.5, first.getJSONObject("readings").getJSONObject("pos").getJSONObject("loc").getDouble("lat"), 0.0001);
    }

    @Test
    public void failedPostPutsReadingsBackInLine() throws Exception {
        standIn.put("readingsURL", "http://127.0.0.1:1/readings");

        readings.flush();

        assertTrue(StandIn.waitFor(() -> "nn".equals(statuses()) && standIn.state("readings").length() == 0));
    }
}
