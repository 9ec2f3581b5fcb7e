package com.brarinix.zoemob.api.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Device;
import com.brarinix.zoemob.api.db.StatisticsDao;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.device.DeviceStore;
import com.brarinix.zoemob.api.device.DeviceStoreFactory;
import com.brarinix.zoemob.api.notifications.ItemStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.general.DeviceStatisticLogger;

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
 * The device-level syncs the sync engine runs: devices, device communications, device info and
 * statistics. Each is disabled, so its request blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncsTest {

    private Context context;
    private StandInFixture standIn;
    private JSONObject company;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture(context).point("devicesURL", "imagesURL", "deviceCommunicationsURL",
                "deviceInfoURL", "statisticsURL");
        company = standIn.signedUp("\"companyName\":\"Clinic\"", "+5511999990030");
        deviceId = SettingsFactory.create(context).getValue("deviceId");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void run(BaseSync sync) {
        sync.disable();
        sync.sync();
    }

    private List<String> localDeviceIds() {
        List<String> ids = new ArrayList<>();
        for (Device device : DeviceStoreFactory.create(context).getAll()) ids.add(device.getDeviceId());
        return ids;
    }

    private String seedDeviceOfUser(String name, String status) throws Exception {
        String id = standIn.seed("devices", new JSONObject().put("status", status).toString()).getJSONObject(0).getString("deviceId");
        standIn.seed("appUsers", new JSONObject().put("accountId", company.get("accountId")).put("name", name)
                .put("activeDeviceId", id).toString());
        return id;
    }

    @Test
    public void theDevicePostsItsPropertiesAndFetchesTheAccountDevices() throws Exception {
        DeviceStore devices = DeviceStoreFactory.create(context);
        devices.saveDeviceInfo(deviceId, new JSONObject().put("name", "Phone A"));

        run(SyncFactory.getDataSync(context));

        JSONObject properties = standIn.state("devices").getJSONObject(0).getJSONObject("properties");
        assertEquals("Phone A", properties.getString("name"));
        assertEquals("Phone A", devices.getCurrent().getJsonData().getString("name"));
        assertNotNull(SettingsFactory.create(context).getValue("devicesLastSyncTime"));
    }

    @Test
    public void anInactiveDeviceIsLeftOutAndTheOthersKept() throws Exception {
        String inactive = seedDeviceOfUser("Bia", "i");
        String active = seedDeviceOfUser("Caio", "a");

        DeviceSync sync = SyncFactory.getDataSync(context);
        sync.disable();
        sync.fetchDevices();

        List<String> ids = localDeviceIds();
        assertTrue(ids.contains(active));
        assertTrue(ids.contains(deviceId));
        assertTrue(!ids.contains(inactive));
    }

    @Test
    public void communicationsAreKeptOnce() throws Exception {
        standIn.seed("communications", new JSONObject().put("foreignId", "c1").put("eventType", "config")
                .put("timestamp", CommonUtils.currentSeconds() - 5).toString());

        run(SyncFactory.getConfigSync(context));
        run(SyncFactory.getConfigSync(context));

        assertEquals(1, ItemStoreFactory.create(context).countMatching("config", "c1", CommonUtils.currentSeconds()));
        JSONObject second = standIn.state("requests").getJSONObject(1).getJSONObject("params");
        assertTrue(new JSONObject(second.getString("data")).getInt("lastSync") > 0);
    }

    @Test
    public void deviceInfoReachesTheServer() throws Exception {
        run(SyncFactory.getCacheSync(context));

        JSONObject info = standIn.state("deviceInfo").getJSONObject(0);
        assertEquals(deviceId, info.getString("deviceId"));
        assertEquals("robolectric", info.getJSONObject("info").getString("model"));
        assertNotNull(SettingsFactory.create(context).getValue("deviceInfoLastSyncTime"));
    }

    @Test
    public void statisticsAreSentAndThenDropped() throws Exception {
        new DeviceStatisticLogger(context).saveStatistic("visit", "open", new JSONObject().put("k", "v"));

        run(SyncFactory.getStatisticSync(context));

        JSONArray sent = standIn.state("statistics");
        assertEquals("open", sent.getJSONObject(0).getString("action"));
        StatisticsDao dao = DaoFactory.getStatisticsDao(context);
        dao.open();
        assertTrue(dao.findByStatus("n").isEmpty());
    }
}
