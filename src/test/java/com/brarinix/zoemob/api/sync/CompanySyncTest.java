package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.sync2.SyncFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The company list refresh (CompanySyncManager) as the sync engine runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanySyncTest {

    private Context context;
    private StandInFixture standIn;
    private CompanyStore companies;
    private final Codes codes = new Codes();

    public static final class Codes {
        final List<Integer> got = new ArrayList<>();

        @Subscribe
        public void on(CodeHolder holder) {
            got.add(holder.getIndex());
        }
    }

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture(context).point("zfCompaniesURL");
        companies = CompanyStoreFactory.create(context);
        EventBus.getDefault().register(codes);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(codes);
        standIn.stop();
    }

    private void syncUntil(int code) throws Exception {
        SyncFactory.getStatusSync(context).sync(false);
        assertTrue(StandInFixture.await(() -> codes.got.contains(code)));
    }

    @Test
    public void companiesAreStoredWithTheirConfigAndAppUser() throws Exception {
        JSONObject company = standIn.signedUp("\"companyName\":\"Clinic\",\"config\":{\"showTagsField\":\"1\"},"
                + "\"visitTypes\":[{\"type\":\"Sale\"}]", "+5511999990010");

        syncUntil(53);

        Company2 stored = companies.getById(company.getLong("zfCompanyId"));
        assertEquals("Clinic", stored.getName());
        assertEquals("1", new JSONObject(stored.getPayload()).getJSONObject("config").getString("showTagsField"));
        long account = company.getLong("accountId");
        assertEquals("Ana", AppUserStoreFactory.create(context).listByAccount(account).get(0).getName());
        assertEquals(1, AccountStoreFactory.create(context).getByAccount(account).size());
    }

    @Test
    public void aCompanyTheServerDroppedIsDeleted() throws Exception {
        standIn.signedUp("\"companyName\":\"Clinic\"", "+5511999990011");
        Company2 dropped = new Company2();
        dropped.setCompanyForeignId(42);
        dropped.setAccountId(42);
        companies.add(dropped);

        syncUntil(53);

        assertNull(companies.getById(42));
        assertEquals(1, companies.getAll().size());
    }

    @Test
    public void aSecondSyncWithinTwentySecondsIsNotSent() throws Exception {
        standIn.signedUp("\"companyName\":\"Clinic\"", "+5511999990012");
        SyncFactory.getStatusSync(context).sync(false);

        syncUntil(53);

        JSONArray requests = standIn.state("requests");
        assertEquals(1, requests.length());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        standIn.stop();

        syncUntil(54);
    }
}
