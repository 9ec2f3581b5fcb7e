package com.renriro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.general.ZmApplication;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The periodic sync: a pass started the way a resumed screen starts it, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        standIn = new StandInFixture(RuntimeEnvironment.getApplication()).point("appVersionURL", "zfCompaniesURL",
                "devicesURL", "appUsersURL", "readingsURL", "zfCheckInOutURL", "statisticsURL",
                "deviceCommunicationsURL", "deviceInfoURL", "zfPlannedVisitsURL", "zfQuizAnswersURL", "imagesURL", "alertsV2URL");
        standIn.signedUp("\"name\":\"Acme\"", "+5511999990000");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private List<String> paths() throws Exception {
        JSONArray requests = standIn.state("requests");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < requests.length(); i++) {
            out.add(requests.getJSONObject(i).getString("path"));
        }
        return out;
    }

    @Test
    public void onePassReachesEachStep() throws Exception {
        ZmApplication.activityResumed();

        // each step sends on its own thread, so the server may see them in another order
        assertTrue(StandInFixture.await(() -> paths().containsAll(Arrays.asList("appVersion", "zfCompanies",
                "devices", "deviceCommunications", "deviceInfo", "zfPlannedVisits"))));
    }

    @Test
    public void noPassWithoutDeviceKey() throws Exception {
        SettingsFactory.create(RuntimeEnvironment.getApplication()).putValue("deviceKey", "");

        ZmApplication.activityResumed();

        Thread.sleep(1500);
        assertEquals(0, standIn.state("requests").length());
    }

    @Test
    public void noPassWithoutNetwork() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        ZmApplication.activityResumed();

        Thread.sleep(1500);
        assertEquals(0, standIn.state("requests").length());
    }
}
