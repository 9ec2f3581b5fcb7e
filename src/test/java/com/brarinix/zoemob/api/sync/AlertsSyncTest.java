package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brarinix.zoemob.api.db.Alert2;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.fence.FenceStore;
import com.brarinix.zoemob.api.fence.FenceStoreFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Geofence alerts fetched through FenceStore.sync (AlertsSync).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsSyncTest {

    private StandIn standIn;
    private FenceStore fences;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("alertsV2URL", "alertsV2").withAccount();
        fences = FenceStoreFactory.create(standIn.context);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void alertsAreStored() throws Exception {
        standIn.seed("alerts", "[{\"alertId\":11,\"accountId\":" + StandIn.ACCOUNT + ",\"alertType\":{\"code\":\"alertOut\"},\"info\":{\"status\":\"a\"},"
                + "\"parameters\":{\"distanceThreshold\":\"150\"},\"points\":[{\"lat\":-23.5,\"lon\":-46.6}]},"
                + "{\"alertId\":12,\"accountId\":" + StandIn.ACCOUNT + ",\"alertType\":{\"code\":\"overSpeed\"},\"parameters\":{\"speed\":\"90\"}}]");

        fences.sync();

        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 13));
        final Alert2 fence = fences.getByName("11");
        assertEquals("alertOut", fence.getType());
        assertEquals("a", fence.getStatus());
        assertEquals("overSpeed", fences.getByName("12").getType());
        assertEquals(2, fences.getAll().size());
    }

    @Test
    public void deletedAlertIsMarkedDeleted() throws Exception {
        standIn.seed("alerts", "{\"alertId\":11,\"accountId\":" + StandIn.ACCOUNT + ",\"alertType\":{\"code\":\"alertIn\"}}");
        fences.sync();
        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 13));
        standIn.reset();
        standIn.withAccount();
        standIn.seed("alerts", "{\"alertId\":11,\"accountId\":" + StandIn.ACCOUNT + ",\"status\":\"d\"}");
        standIn.events.clear();
        standIn.put("alertsLastSyncTime", "0");

        fences.sync();

        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 13));
        assertEquals("d", fences.getByName("11").getStatus());
        assertEquals(1, fences.getAll().size());
    }

    @Test
    public void unreachableServerIsReportedAndHoldsTheNextFetchOff() throws Exception {
        standIn.put("alertsV2URL", "http://127.0.0.1:1/alertsV2");
        fences.sync();
        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 14));

        standIn.put("alertsV2URL", standIn.server.url("alertsV2"));
        fences.sync();
        StandIn.settle();
        assertEquals(0, standIn.state("requests").length());
        assertNull(fences.getAll());
    }
}
