package com.renriro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.SplashScreenActivity;
import com.renriro.ui.fragments.MainFragment;
import com.zlifecare.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as a user starts it, against the server stand-in: a new device opens the launcher,
 * accepts the terms, signs in with a phone the stand-in knows and follows each screen the app
 * opens. Tests seed the stand-in first.
 */
public final class FromStart {

    public static final String[] URL_KEYS = {"zfDeviceSignupURL", "zfCompaniesURL", "workforceNewCompanyURL",
            "lifecareNewCompanyURL", "devicesURL", "appVersionURL", "zfPlannedVisitsURL", "zfAccomplishedVisitsURL",
            "zfAccomplishedPagURL", "zfCustomerPagURL", "zfVisitsOverviewURL", "zfQuizAnswersURL", "zfCheckInOutURL",
            "zfListsURL", "zfDistanceMatrixURL", "alertsV2URL", "appUsersURL", "appUserInviteURL", "deviceInfoURL",
            "deviceCommunicationsURL", "readingsURL", "statisticsURL", "zfTokenLoginURL"};
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public final StandInFixture standIn;
    private final java.util.List<ActivityController<? extends Activity>> started = new java.util.ArrayList<>();

    public FromStart() throws Exception {
        // The bus outlives each test's main looper: a delivery message dropped with an earlier
        // test's looper would leave its main-thread poster waiting forever.
        Object poster = field(org.greenrobot.eventbus.EventBus.getDefault(), "mainThreadPoster");
        java.lang.reflect.Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.set(poster, false);
        TestDatabase.reset();
        standIn = new StandInFixture(app).point(URL_KEYS);
    }

    /** Company 101 of account 501 and its app user Ana (1001) on the phone, each with the fields given added. */
    public FromStart company(String phone, String companyFields, String appUserFields) throws Exception {
        standIn.seed("companies", "{\"zfCompanyId\":101,\"accountId\":501,\"companyName\":\"Shops\",\"tradingName\":\"Shops\"" + companyFields + "}");
        standIn.seed("appUsers", "{\"zfAppUserId\":1001,\"accountId\":501,\"name\":\"Ana\",\"phoneNumber\":\"" + phone + "\"" + appUserFields + "}");
        return this;
    }

    /** A customer of that name and Ana's planned visit to it on the server, from start (epoch seconds) for an hour. */
    public long plan(String customer, long start, String status) throws Exception {
        long customerId = standIn.seed("customers", new JSONObject().put("accountId", 501).put("name", customer)
                .put("lat", -23.55).put("lon", -46.63).toString()).getJSONObject(0).getLong("zfCustomerId");
        return standIn.seed("plannedVisits", new JSONObject().put("zfAppUserId", 1001).put("zfCompanyId", 101).put("zfCustomerId", customerId)
                .put("startTime", start).put("endTime", start + 3600).put("title", "Visit " + customerId)
                .put("status", status).toString()).getJSONObject(0).getLong("zfPlannedVisitId");
    }

    /** Opens today's visits from the drawer and taps the first visit's row; answers the fragment shown then. */
    public static androidx.fragment.app.Fragment tapTodaysVisit(MainActivity main) throws Exception {
        tap(main, 10015L);
        androidx.recyclerview.widget.RecyclerView list = MainScreen.child(main, com.renriro.ui.fragments.PlannedVisitsFragment.class).getView().findViewById(R.id.rvPlannedVisits);
        assertTrue(StandInFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        SignedIn.layOut(list);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getCurrentFragment();
    }

    /** Taps the drawer item (or sticky footer item) of that identifier; answers the fragment shown then. */
    public static androidx.fragment.app.Fragment tap(MainActivity main, long identifier) throws Exception {
        com.mikepenz.materialdrawer.Drawer drawer = field(main, "drawer");
        if (drawer.getDrawerItem(identifier) != null) {
            drawer.setSelection(identifier, true);
        } else {
            drawer.setStickyFooterSelection(identifier, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main.getCurrentFragment();
    }

    public void stop() {
        // Destroyed, the screens leave the bus, which the next test's screens share.
        for (ActivityController<? extends Activity> shown : started) {
            if (shown.get().isFinishing()) shown.destroy(); else shown.pause().stop().destroy();
        }
        standIn.stop();
    }

    /** A new device with all permissions signs in with a phone the stand-in knows and reaches home. */
    public MainActivity home(String phone) throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        signIn(start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN)), phone);
        MainActivity main = (MainActivity) start(waitForStarted()).get();
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
        return main;
    }

    /** Recreates the last screen started, as a rotation does; answers the new one. */
    public Activity recreate() {
        ActivityController<? extends Activity> shown = started.get(started.size() - 1);
        shown.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return shown.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Ticks the terms, taps Continue, types the phone on the sign-in screen and comes back. */
    public void signIn(ActivityController<?> terms, String phone) {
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

    public static <T extends View> T find(View view, Class<T> type) {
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
    public ActivityController<? extends Activity> start(Intent intent) {
        ActivityController<? extends Activity> shown = null;
        for (int i = 0; intent != null && i < 10; i++) {
            String name = intent.resolveActivity(app.getPackageManager()).getClassName();
            try {
                shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
                started.add(shown);
                if (!shown.get().isFinishing()) { // as Android, no start and resume after a finish in onCreate
                    shown.start().postCreate(null).resume().visible();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return shown;
    }

    public Intent waitForStarted() throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(StandInFixture.await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null));
        return found[0];
    }
}
