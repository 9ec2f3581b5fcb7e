package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.zoemob.api.account.AppUserInviteRequest;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.IndexHolder;
import com.brarinix.zoemob.api.engine.PriorityHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;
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
 * A company's app users: synced (AppUsersSync) and invited (AppUserInviteRequest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUsersTest {

    private Context context;
    private StandInFixture standIn;
    private JSONObject company;
    private final Events events = new Events();

    public static final class Events {
        final List<PriorityHolder> synced = new ArrayList<>();
        final List<Integer> invited = new ArrayList<>();

        @Subscribe
        public void on(PriorityHolder holder) {
            synced.add(holder);
        }

        @Subscribe
        public void on(IndexHolder holder) {
            invited.add(holder.getIndex());
        }
    }

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture(context).point("appUsersURL", "appUserInviteURL");
        company = standIn.signedUp("\"companyName\":\"Clinic\"", "+5511999990020");
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        standIn.stop();
    }

    private List<PanelAccess> storedUsers() throws Exception {
        return AppUserStoreFactory.create(context).listByAccount(company.getLong("accountId"));
    }

    private void seedUser(String name, String status) throws Exception {
        standIn.seed("appUsers", new JSONObject().put("accountId", company.get("accountId")).put("name", name)
                .put("phoneNumber", "+5511988880000").put("status", status).toString());
    }

    @Test
    public void theAppUsersOfEachStoredCompanyAreSynced() throws Exception {
        Company2 stored = new Company2();
        stored.setCompanyForeignId(company.getLong("zfCompanyId"));
        stored.setAccountId(company.getLong("accountId"));
        CompanyStoreFactory.create(context).add(stored);
        seedUser("Bia", "a");

        SyncFactory.getBatterySync(context).syncAllAppUsers();

        assertTrue(StandInFixture.await(() -> !events.synced.isEmpty()));
        assertEquals(1, events.synced.get(0).getPriority());
        assertEquals(company.getLong("zfCompanyId"), events.synced.get(0).timestamp);
        assertEquals(2, storedUsers().size());
    }

    @Test
    public void anInactiveAppUserIsNotStored() throws Exception {
        seedUser("Caio", "i");

        SyncFactory.getBatterySync(context).syncAppUsers(company.getLong("zfCompanyId"));

        assertTrue(StandInFixture.await(() -> !events.synced.isEmpty()));
        assertEquals(1, storedUsers().size());
        assertEquals("Ana", storedUsers().get(0).getName());
    }

    @Test
    public void anUnreachableServerFailsTheSync() throws Exception {
        standIn.stop();

        SyncFactory.getBatterySync(context).syncAppUsers(company.getLong("zfCompanyId"));

        assertTrue(StandInFixture.await(() -> !events.synced.isEmpty()));
        assertEquals(2, events.synced.get(0).getPriority());
    }

    @Test
    public void anInviteReachesTheServer() throws Exception {
        long from = standIn.state("appUsers").getJSONObject(0).getLong("zfAppUserId");

        new AppUserInviteRequest(context).sendInvite(from, "Bia", "+5511977770000");

        assertTrue(StandInFixture.await(() -> !events.invited.isEmpty()));
        assertEquals(1, (int) events.invited.get(0));
        JSONArray invites = standIn.state("invites");
        assertEquals("+5511977770000", invites.getJSONObject(0).getString("phoneNumber"));
        String added = SettingsFactory.create(context).getValue("newAppUserAdded");
        assertEquals(invites.getJSONObject(0).getString("zfAppUserId"),
                new JSONArray(added).getJSONObject(0).getString("zfAppUserId"));
    }

    @Test
    public void anInviteFromAnUnknownUserFails() throws Exception {
        new AppUserInviteRequest(context).sendInvite(1, "Bia", "+5511977770000");

        assertTrue(StandInFixture.await(() -> !events.invited.isEmpty()));
        assertEquals(2, (int) events.invited.get(0));
    }
}
