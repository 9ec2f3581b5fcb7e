package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarinix.zoemob.api.engine.VisitsState;
import com.brarinix.zoemob.api.position.PositionReporterFactory;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The visits overview fetched through PositionReporter (VisitsOverviewSync and its deserializer).
 */
@RunWith(RobolectricTestRunner.class)
public class VisitsOverviewSyncTest {

    private static final int START = 1700000000;

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfVisitsOverviewURL", "zfVisitsOverview").withAccount();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void overviewOfAPeriodIsDelivered() throws Exception {
        standIn.seed("customers", "{\"zfCustomerId\":3001,\"accountId\":" + StandIn.ACCOUNT + ",\"name\":\"Bakery\"}");
        standIn.seed("plannedVisits", "[{\"zfAppUserId\":" + StandIn.USER + ",\"startTime\":" + (START + 100) + ",\"endTime\":" + (START + 3700) + "},"
                + "{\"zfAppUserId\":" + StandIn.USER + ",\"startTime\":" + (START + 200) + ",\"endTime\":" + (START + 3800) + ",\"status\":\"c\"}]");
        standIn.seed("accomplishedVisits", "{\"zfAppUserId\":" + StandIn.USER + ",\"zfCustomerId\":3001,\"arrivalTime\":" + (START + 300)
                + ",\"startTime\":" + (START + 600) + ",\"finishTime\":" + (START + 1800) + "}");

        PositionReporterFactory.create(standIn.context).report(StandIn.COMPANY, StandIn.USER, START, START + 86400);

        final VisitsState state = standIn.event(VisitsState.class, s -> true);
        assertEquals(1, state.getCode());
        final VisitsOverview overview = state.getVisitsOverview();
        assertEquals(2, overview.getTotalPlanned());
        assertEquals(1, overview.getTotalPlannedCanceled());
        assertEquals(1, overview.getTotalAccomplished());
        assertEquals(1, overview.getTotalAccomplishedNotPlanned());
        assertEquals(1200, overview.getAverageVisitDuration());
        assertEquals(300, overview.getAverageVisitWaitingTime());
        assertEquals(1, overview.getPortfolioVisits().getAll().getSize());
        assertEquals(1, overview.getDays().get(0).getTotalAccomplished() + overview.getDays().get(1).getTotalAccomplished());
    }

    @Test
    public void refusedRequestDeliversNoOverview() throws Exception {
        standIn.put("zfVisitsOverviewURL", standIn.server.url("nowhere"));

        PositionReporterFactory.create(standIn.context).report(StandIn.COMPANY, StandIn.USER, START, START + 86400);

        final VisitsState state = standIn.event(VisitsState.class, s -> true);
        assertEquals(0, state.getCode());
        assertNull(state.getVisitsOverview());
    }
}
