package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.renriro.Application;
import com.renriro.general.DeviceRegistration;
import com.renriro.ui.fragments.MainFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

/** The app's start, from the launcher to the home screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartTest {

    private static final String[] URLS = {"zfDeviceSignup", "zfCompanies", "workforceNewCompany", "lifecareNewCompany",
            "devices", "appVersion", "zfPlannedVisits", "zfAccomplishedVisits", "zfVisitsOverview", "zfQuizAnswers",
            "alertsV2", "appUsers", "deviceInfo", "deviceCommunications", "readings", "statistics"};
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private StandInServer server;
    private android.app.Application app;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(0).start();
        settings = SettingsFactory.create(app);
        for (String key : URLS) {
            settings.putValue(key + "URL", server.url(key));
        }
        seed("companies", "{\"zfCompanyId\":101,\"accountId\":501,\"companyName\":\"Acme\",\"tradingName\":\"Acme\",\"zfServiceId\":2}");
        seed("appUsers", "{\"zfAppUserId\":1001,\"accountId\":501,\"name\":\"Ana\",\"phoneNumber\":\"+5511987654321\",\"email\":\"ana@acme.example\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newDeviceAcceptsTermsSignsInAndReachesHome() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<?> terms = start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
        assertTrue(terms.get() instanceof TermsActivity);
        signIn(terms, "+55 11 98765-4321");
        MainActivity main = (MainActivity) start(waitForStarted()).get();
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
        assertEquals("Acme", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals(1001L, main.getCurrentAppUser().getAppUserId());
    }

    @Test
    public void drawerOffersTheVisitsManager() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<?> terms = start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
        signIn(terms, "+5511987654321");
        MainActivity main = (MainActivity) start(waitForStarted()).get();
        com.mikepenz.materialdrawer.Drawer drawer = null;
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("drawer");
        f.setAccessible(true);
        drawer = (com.mikepenz.materialdrawer.Drawer) f.get(main);
        drawer.setSelection(10008L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VisitsManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Ticks the terms, taps Continue, types the phone on the sign-in screen and comes back. */
    private void signIn(ActivityController<?> terms, String phone) {
        Activity activity = terms.get();
        activity.findViewById(R.id.cbReadTerms).performClick();
        activity.findViewById(R.id.btnContinue).performClick();
        Intent forResult = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        terms.pause().stop();
        PhoneSignInActivity signIn = Robolectric.buildActivity(PhoneSignInActivity.class, new Intent(forResult)).setup().get();
        View root = signIn.findViewById(android.R.id.content);
        find(root, EditText.class).setText(phone);
        find(root, Button.class).performClick();
        assertTrue(signIn.isFinishing());
        shadowOf(activity).receiveResult(forResult, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        terms.restart().start().resume();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the screen the intent names, then each screen it starts in turn; answers the last. */
    private ActivityController<? extends Activity> start(Intent intent) {
        ActivityController<? extends Activity> shown = null;
        for (int i = 0; intent != null && i < 10; i++) {
            String name = intent.resolveActivity(app.getPackageManager()).getClassName();
            try {
                shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return shown;
    }

    private Intent waitForStarted() throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null));
        return found[0];
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void seed(String table, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("/seed/" + table)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
