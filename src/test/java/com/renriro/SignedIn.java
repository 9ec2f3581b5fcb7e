package com.renriro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.renriro.ui.activities.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A device signed up at the server stand-in whose company list has been synced, as the app holds
 * it after sign-in, and the main screen started over it.
 */
public final class SignedIn {

    public final Context context = RuntimeEnvironment.getApplication();
    public final StandInFixture standIn;
    public final JSONObject company;

    /** companyFields: the company's JSON fields, e.g. its config and visit results. */
    public SignedIn(String companyFields) throws Exception {
        TestDatabase.reset();
        standIn = new StandInFixture(context).point("zfCompaniesURL", "zfCheckInOutURL", "zfPlannedVisitsURL",
                "zfAccomplishedVisitsURL", "zfAccomplishedPagURL", "zfQuizAnswersURL", "zfCustomerPagURL", "readingsURL",
                "appUsersURL", "devicesURL", "alertsV2URL", "statisticsURL", "deviceInfoURL", "imagesURL");
        // The main screen looks its company up by the app user's id (MainActivity.getCurrentCompany),
        // so the user here has the company's id.
        company = standIn.seed("companies", "{\"zfCompanyId\":101," + companyFields + "}").getJSONObject(0);
        JSONObject device = standIn.seed("devices", "{\"phoneNumber\":\"+5511999990200\"}").getJSONObject(0);
        standIn.seed("appUsers", new JSONObject().put("zfAppUserId", 101).put("accountId", company.get("accountId"))
                .put("name", "Ana").put("activeDeviceId", device.get("deviceId")).toString());
        SettingsFactory.create(context).putValue("deviceId", device.getString("deviceId"));
        SettingsFactory.create(context).putValue("deviceKey", device.getString("deviceKey"));
        SyncFactory.getStatusSync(context).sync(false);
        StandInFixture.await(() -> !CompanyStoreFactory.create(context).getAll().isEmpty());
    }

    public long companyId() throws Exception {
        return company.getLong("zfCompanyId");
    }

    public long accountId() throws Exception {
        return company.getLong("accountId");
    }

    /** Starts the main screen with the given extras (none when null). */
    public MainActivity main(Intent extras) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(context, MainActivity.class);
        if (extras != null) intent.putExtras(extras);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StandInFixture.await(() -> true);
        return activity;
    }

    public void stop() {
        standIn.stop();
    }
}
