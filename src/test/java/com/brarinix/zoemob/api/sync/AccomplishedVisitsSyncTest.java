package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.engine.CountHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Finished visits paged in through CompanyStore (AccomplishedVisitsSync).
 */
@RunWith(RobolectricTestRunner.class)
public class AccomplishedVisitsSyncTest {

    private static final int START = 1700000000;

    private StandIn standIn;
    private CompanyStore store;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfAccomplishedPagURL", "zfAccomplishedPag").withAccount();
        store = CompanyStoreFactory.create(standIn.context);
        standIn.seed("customers", "{\"zfCustomerId\":3001,\"accountId\":" + StandIn.ACCOUNT + ",\"name\":\"Bakery\"}");
        final StringBuilder visits = new StringBuilder("[");
        for (int i = 0; i < 25; i++) {
            visits.append(i == 0 ? "" : ",").append("{\"accountId\":" + StandIn.ACCOUNT + ",\"zfAppUserId\":" + StandIn.USER
                    + ",\"zfCustomerId\":3001,\"status\":\"f\",\"startTime\":" + (START + i * 3600) + ",\"finishTime\":" + (START + i * 3600 + 900)
                    + ",\"arrivalPayload\":{\"tasks\":[{\"task\":\"Count\",\"answer\":\"4\"}]}}");
        }
        standIn.seed("accomplishedVisits", visits.append("]").toString());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void customerVisitsArePagedInAndKeptAsSynced() throws Exception {
        store.syncCompany(3001L);

        final CountHolder done = standIn.event(CountHolder.class, c -> true);
        assertNotNull(done);
        assertEquals(0, done.getCount());
        assertEquals(Integer.valueOf(25), done.lastAmount);
        final List<CustomerVisitInfo> visits = store.findByCustomer(3001);
        assertEquals(25, visits.size());
        final CustomerVisitInfo newest = visits.get(0);
        assertEquals(StandIn.ACCOUNT, newest.getCreatedTime());
        assertEquals(StandIn.USER, newest.getUpdatedTime());
        assertEquals(START + 24 * 3600, newest.getStartTime());
        assertEquals("Ana", newest.getProffName());
    }

    @Test
    public void timeRangeFetchesOnePageAsPending() throws Exception {
        store.syncRange(START, START + 2 * 3600);

        final CountHolder done = standIn.event(CountHolder.class, c -> true);
        assertEquals(0, done.getCount());
        assertEquals(3, store.findByAccount(StandIn.USER).size());
        assertEquals(0, store.findByCustomer(3001).size());
    }

    @Test
    public void nothingFoundIsReported() throws Exception {
        store.syncCompany(3999L);

        assertEquals(0, standIn.event(CountHolder.class, c -> true).getCount());
        assertEquals(0, store.findByCustomer(3999).size());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        standIn.put("zfAccomplishedPagURL", "http://127.0.0.1:1/zfAccomplishedPag");
        store.syncCompanyById(6001L);

        assertEquals(2, standIn.event(CountHolder.class, c -> true).getCount());
    }
}
