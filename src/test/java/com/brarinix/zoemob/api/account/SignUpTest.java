package com.brarinix.zoemob.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.StatusHolder;
import com.brarinix.zoemob.api.exceptions.ZmCompanyRegisterMissingInfo;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync.StandInFixture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
 * A device signs up by phone (DeviceSignupRequest) and the result codes its handler receives; a
 * company is created (CompanySignupRequest) and signed up to.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Context context;
    private StandInFixture standIn;
    private final List<Integer> results = new ArrayList<>();
    private final CompanyEvents events = new CompanyEvents();

    public static final class CompanyEvents {
        final List<Integer> statuses = new ArrayList<>();

        @Subscribe
        public void on(StatusHolder holder) {
            statuses.add(holder.getStatus());
        }
    }

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture(context).point("zfDeviceSignupURL", "devicesURL", "imagesURL", "lifecareNewCompanyURL");
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        standIn.stop();
    }

    private int signUp(String phone) {
        DeviceSignupRequest request = new DeviceSignupRequest(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        });
        request.setPhoneLineNumber(phone);
        request.setGoogleAccountEmail("ana@example.com");
        request.sendSignup("signup", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private int createCompany(String email, String phone) throws Exception {
        CompanySignupRequest request = new CompanySignupRequest(context);
        request.setCompanyName("Bia Ltd");
        request.setUserName("Bia");
        request.setUserEmail(email);
        request.setUserPassword("secret");
        request.setPhoneNumber(phone);
        request.register();
        return events.statuses.get(events.statuses.size() - 1);
    }

    private long seedCompany(String fields) throws Exception {
        JSONObject company = standIn.seed("companies", "{\"companyName\":\"Clinic\"," + fields + "}").getJSONObject(0);
        return company.getLong("accountId");
    }

    @Test
    public void signupStoresCompaniesAndAppUsers() throws Exception {
        long account = seedCompany("\"zfServiceId\":2,\"config\":{\"showTagsField\":\"1\"}");
        standIn.seed("appUsers", "{\"accountId\":" + account + ",\"name\":\"Ana\",\"phoneNumber\":\"+5511999990000\"}");

        assertEquals(1, signUp("+5511999990000"));

        SettingsStore settings = SettingsFactory.create(context);
        assertNotNull(settings.getValue("deviceKey"));
        assertEquals("ana@example.com", settings.getValue("deviceEmail"));
        List<Company2> companies = CompanyStoreFactory.create(context).getAll();
        assertEquals(1, companies.size());
        assertEquals("Clinic", companies.get(0).getName());
        assertEquals("1", new JSONObject(companies.get(0).getPayload()).getJSONObject("config").getString("showTagsField"));
        assertEquals("Ana", AppUserStoreFactory.create(context).listByAccount(account).get(0).getName());
        assertTrue(StandInFixture.await(() -> standIn.state("devices").getJSONObject(0).has("properties")));
    }

    @Test
    public void aCompanyWithADurationButNoConfigIsStored() throws Exception {
        AccountParser.saveAccountFromJson(new JSONObject("{\"deviceId\":5,\"ZfCompanies\":[{\"accountId\":\"7\","
                + "\"zfCompanyId\":\"70\",\"defaultVisitDuration\":\"30\"}],"
                + "\"ZfAppUsers\":[{\"accountId\":\"7\",\"zfAppUserId\":\"71\",\"name\":\"Ana\"}]}"), context);

        assertEquals(1, CompanyStoreFactory.create(context).getAll().size());
        assertEquals("Ana", AppUserStoreFactory.create(context).listByAccount(7).get(0).getName());
    }

    @Test
    public void appUsersWithoutAnyDeviceIdAreAllStored() throws Exception {
        AccountParser.saveAccountFromJson(new JSONObject("{\"ZfAppUsers\":[{\"accountId\":\"7\",\"zfAppUserId\":\"71\"},"
                + "{\"accountId\":\"7\",\"zfAppUserId\":\"72\"}]}"), context);

        assertEquals(2, AppUserStoreFactory.create(context).listByAccount(7).size());
    }

    @Test
    public void aPhoneThatSignsUpAgainKeepsItsDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        long account = seedCompany("\"zfServiceId\":2");
        standIn.seed("appUsers", "{\"accountId\":" + account + ",\"phoneNumber\":\"+5511999990008\"}");

        assertEquals(1, signUp("+5511999990008"));
        results.clear();
        assertEquals(1, signUp("+5511999990008"));
        assertEquals(1, standIn.state("devices").length());
    }

    @Test
    public void aCompanyOfAnotherServiceIsTheWrongService() throws Exception {
        long account = seedCompany("\"zfServiceId\":3");
        standIn.seed("appUsers", "{\"accountId\":" + account + ",\"phoneNumber\":\"+5511999990001\"}");

        assertEquals(5, signUp("+5511999990001"));
        assertTrue(CompanyStoreFactory.create(context).getAll().isEmpty());
    }

    @Test
    public void aPhoneWithoutCompanyIsAnsweredFive() {
        assertEquals(5, signUp("+5511999990002"));
    }

    @Test
    public void anAccountNotActivatedKeepsItsActivationId() throws Exception {
        long account = seedCompany("\"zfServiceId\":2,\"activationId\":\"act-9\"");
        standIn.seed("appUsers", "{\"accountId\":" + account + ",\"phoneNumber\":\"+5511999990003\"}");

        assertEquals(4, signUp("+5511999990003"));
        assertEquals("act-9", SettingsFactory.create(context).getValue("tempServerActivationId"));
    }

    @Test
    public void aNewCompanyIsSignedUpTo() throws Exception {
        assertEquals(1, createCompany("bia@example.com", "+5511999990004"));

        assertEquals(1, signUp("+5511999990004"));
        assertEquals("Bia Ltd", CompanyStoreFactory.create(context).getAll().get(0).getName());
    }

    @Test
    public void anEmailThatHasACompanyGetsNoOther() throws Exception {
        assertEquals(1, createCompany("bia@example.com", "+5511999990005"));
        assertEquals(3, createCompany("BIA@example.com", "+5511999990006"));
        assertEquals(1, standIn.state("companies").length());
    }

    @Test(expected = ZmCompanyRegisterMissingInfo.class)
    public void aCompanyNeedsAPhoneNumber() throws Exception {
        createCompany("bia@example.com", "");
    }
}
