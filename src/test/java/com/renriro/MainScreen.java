package com.renriro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main screen after a sign-up, for the screen tests: the stand-in holds the company (of the
 * fields given), a device and its app user "Ana"; the company sync brings them to the phone and
 * MainActivity is started as the launcher starts it.
 */
public final class MainScreen {

    public static final long ID = 1001;

    public final Context context = RuntimeEnvironment.getApplication();
    public final StandInFixture standIn;
    public final JSONObject company;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;
    private final List<Integer> codes = new CopyOnWriteArrayList<>();

    public MainScreen(String companyFields, String... urlKeys) throws Exception {
        TestDatabase.reset();
        standIn = new StandInFixture(context).point("zfCompaniesURL").point(urlKeys);
        // MainActivity finds the company by its app user's id (profile id) and the config by the
        // account: the stand-in gives all three the same number.
        company = standIn.seed("companies", "{\"zfCompanyId\":" + ID + ",\"accountId\":" + ID + "," + companyFields + "}").getJSONObject(0);
        JSONObject device = standIn.seed("devices", "{\"phoneNumber\":\"+5511999990099\"}").getJSONObject(0);
        standIn.seed("appUsers", "{\"zfAppUserId\":" + ID + ",\"accountId\":" + ID + ",\"name\":\"Ana\",\"phoneNumber\":\"+5511999990099\","
                + "\"activeDeviceId\":" + device.get("deviceId") + "}");
        SettingsFactory.create(context).putValue("deviceId", device.getString("deviceId"));
        SettingsFactory.create(context).putValue("deviceKey", device.getString("deviceKey"));
        EventBus.getDefault().register(this);
        SyncFactory.getStatusSync(context).sync(false);
        assertTrue(StandInFixture.await(() -> codes.contains(53)));
    }

    @Subscribe
    public void on(CodeHolder holder) {
        codes.add(holder.getIndex());
    }

    public MainScreen start() {
        return start(new Intent(context, MainActivity.class));
    }

    /** Starts MainActivity with the permissions the app asks for granted. */
    public MainScreen start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return this;
    }

    /** Recreates the main screen as a rotation does, with the fragments it was showing. */
    public MainScreen recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
        return this;
    }

    /** Opens a drawer screen by its identifier, as a drawer tap does; answers the fragment shown. */
    public Fragment open(long identifier) {
        activity.openScreen(identifier);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The child fragment of that class shown inside the main screen's current fragment. */
    public <T extends Fragment> T child(Class<T> type) {
        return child(activity, type);
    }

    /** The child fragment of that class shown inside that main screen's current fragment. */
    public static <T extends Fragment> T child(MainActivity activity, Class<T> type) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        for (Fragment f : shown.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Whether the sync dispatcher has sent that code since the screen was built. */
    public boolean sent(int code) {
        return codes.contains(code);
    }

    public long accountId() throws Exception {
        return company.getLong("accountId");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
        standIn.stop();
    }
}
