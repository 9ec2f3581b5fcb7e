package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.renriro.Application;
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
import org.robolectric.shadows.ShadowAlertDialog;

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
        // The bus outlives each test's main looper: a delivery message dropped with an earlier
        // test's looper would leave its main-thread poster waiting forever.
        Object poster = field(org.greenrobot.eventbus.EventBus.getDefault(), "mainThreadPoster");
        java.lang.reflect.Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.set(poster, false);
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(0).start();
        settings = SettingsFactory.create(app);
        for (String key : URLS) {
            settings.putValue(key + "URL", server.url(key));
        }
        seed("companies", "{\"zfCompanyId\":101,\"accountId\":501,\"companyName\":\"Acme\",\"tradingName\":\"Acme\",\"zfServiceId\":2}");
        seed("appUsers", "{\"zfAppUserId\":1001,\"accountId\":501,\"name\":\"Ana\",\"phoneNumber\":\"+5511987654321\",\"email\":\"ana@acme.example\",\"representedUsers\":[{\"userId\":9,\"email\":\"ana@acme.example\"}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newDeviceAcceptsTermsSignsInAndReachesHome() throws Exception {
        MainActivity main = home();
        assertEquals("Acme", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals(1001L, main.getCurrentAppUser().getAppUserId());
        com.mikepenz.materialdrawer.AccountHeader header = field(main, "accountHeader");
        assertEquals("Acme", header.getActiveProfile().getName().getText());
        // this package's home page is the simple one (SalesManFragment) in place of the Dashboard
        assertTrue(main.getCurrentFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.renriro.ui.fragments.SalesManFragment));
    }

    @Test
    public void homeCountsTodaysVisitsInWords() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        seed("plannedVisits", "[{\"zfAppUserId\":1001,\"zfCompanyId\":101,\"startTime\":" + now + ",\"status\":\"p\"},"
                + "{\"zfAppUserId\":1001,\"zfCompanyId\":101,\"startTime\":" + now + ",\"status\":\"p\"}]");
        MainActivity main = home();
        View page = main.getCurrentFragment().getView();
        assertTrue(waitFor(() -> "2".equals(((TextView) page.findViewById(R.id.tvTotalVisits)).getText().toString())));
        assertEquals("Today we have", ((TextView) page.findViewById(R.id.tvVisitTitle)).getText().toString());
        assertEquals("visits", ((TextView) page.findViewById(R.id.tvVisitDesc)).getText().toString());
    }

    @Test
    public void phoneWithoutCompanyCreatesOneAndReachesHome() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<?> terms = start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
        signIn(terms, "+5511900001111");
        // This package's refusal is a dialog; the workforce package opens AlreadyHasCompany with the phone.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        Activity hasCompany = start(new Intent(app, AlreadyHasCompany.class).putExtra("phone", "+5511900001111")).get();
        hasCompany.findViewById(R.id.btnNewCompany).performClick();
        NewCompanyActivity form = (NewCompanyActivity) start(shadowOf(app).getNextStartedActivity()).get();
        ((EditText) form.findViewById(R.id.etCompanyName)).setText("Bee Care");
        ((EditText) form.findViewById(R.id.etUserName)).setText("Bia");
        ((EditText) form.findViewById(R.id.etEmail)).setText("bia@bee.example");
        ((EditText) form.findViewById(R.id.etPass)).setText("secret1");
        ((EditText) form.findViewById(R.id.etRepeatPass)).setText("secret1");
        pickFirstOption(form, R.id.tvIndustry, false);
        pickFirstOption(form, R.id.tvIndustryObjective, true);
        form.findViewById(R.id.btnSignUp).performClick();

        MainActivity main = (MainActivity) start(waitForStarted()).get();
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
        assertEquals("Bee Care", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
    }

    private static void pickFirstOption(FragmentActivity form, int field, boolean confirm) {
        form.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((androidx.fragment.app.DialogFragment) form.getSupportFragmentManager().getFragments()
                .get(form.getSupportFragmentManager().getFragments().size() - 1)).getDialog().getWindow().getDecorView();
        androidx.recyclerview.widget.RecyclerView options = dialog.findViewById(R.id.rvOptions);
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        options.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (confirm) {
            dialog.findViewById(R.id.btnConfirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void permissionCarouselPagesAndAsks() throws Exception {
        ActivityController<?> terms = start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
        signIn(terms, "+5511987654321");
        Activity carousel = start(waitForStarted()).get();
        assertTrue(carousel instanceof com.renriro.ui.activities.carouselPermissions.CarouselPermissionActivity);
        androidx.viewpager.widget.ViewPager pager = carousel.findViewById(R.id.vpCarousel);
        carousel.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 6", ((TextView) carousel.findViewById(R.id.tvPageIndicator)).getText().toString());
        for (Fragment page : ((FragmentActivity) carousel).getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("layoutid") == R.layout.carousel_permission_location) {
                page.getView().findViewById(R.id.btnAskPermission).performClick();
            }
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(carousel).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        carousel.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void mandatoryNewerVersionShowsUpdateScreen() throws Exception {
        MainActivity main = home();
        seed("appVersions", "{\"lastVersion\":\"9.0\",\"updateCode\":2}");
        com.brarinix.zoemob.api.sync.AppVersionSync sync = com.brarinix.zoemob.api.sync2.SyncFactory.getEventSync(app);
        new Thread(sync::checkAppVersion).start();
        Intent next = waitForStarted();
        assertEquals(AppVersionMandatoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Activity update = start(next).get();
        assertTrue(update instanceof AppVersionMandatoryActivity && !update.isFinishing());
    }

    @Test
    public void switchingCompanyReloadsHeaderAndHome() throws Exception {
        seed("companies", "{\"zfCompanyId\":102,\"accountId\":502,\"companyName\":\"Beta\",\"zfServiceId\":2}");
        seed("appUsers", "{\"zfAppUserId\":1002,\"accountId\":502,\"name\":\"Ana B\",\"phoneNumber\":\"+5511987654321\"}");
        MainActivity main = home();
        com.mikepenz.materialdrawer.AccountHeader header = field(main, "accountHeader");
        header.setActiveProfile(1002L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002L, main.getCurrentAppUser().getAppUserId());
        assertEquals("Beta", main.getCurrentCompany().getName3());
        assertEquals("1002", settings.getValue("appUserSelected"));
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void blockedCompanyShowsBlockedScreenAndStays() throws Exception {
        seed("companies", "{\"zfCompanyId\":102,\"accountId\":502,\"companyName\":\"Beta\",\"zfServiceId\":2,\"status\":\"b\"}");
        seed("appUsers", "{\"zfAppUserId\":1002,\"accountId\":502,\"name\":\"Ana B\",\"phoneNumber\":\"+5511987654321\"}");
        MainActivity main = home();
        com.mikepenz.materialdrawer.AccountHeader header = field(main, "accountHeader");
        header.setActiveProfile(1002L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof com.renriro.ui.fragments.CompanyBlockedFragment);
        main.openScreen(10003L);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof com.renriro.ui.fragments.CompanyBlockedFragment);
    }

    @Test
    public void deepLinkOpensItsScreen() throws Exception {
        home();
        MainActivity main = (MainActivity) start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("zlifecare://history"))
                .setPackage(app.getPackageName())).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof com.renriro.ui.fragments.VisitsHistory);
    }

    @Test
    public void updateCompaniesBringsTheEmailsCompanies() throws Exception {
        MainActivity main = home();
        assertTrue(waitFor(() -> main.getCurrentAppUser().getRepresentedUserEmail() != null));
        seed("companies", "{\"zfCompanyId\":103,\"accountId\":503,\"companyName\":\"Gamma\",\"zfServiceId\":2}");
        seed("appUsers", "{\"zfAppUserId\":1003,\"accountId\":503,\"name\":\"Ana G\",\"email\":\"ana@acme.example\"}");
        com.mikepenz.materialdrawer.AccountHeader header = field(main, "accountHeader");
        settings.putValue("companiesLastSyncTime", "1"); // the start's own company sync is long past
        header.toggleSelectionList(main);
        ((com.mikepenz.materialdrawer.Drawer) field(main, "drawer")).setSelection(-10L, true);
        assertTrue(waitFor(() -> header.getProfiles().stream().anyMatch(p -> p.getIdentifier() == 1003L)));
    }

    @Test
    public void drawerOffersTheVisitsManager() throws Exception {
        MainActivity main = home();
        com.mikepenz.materialdrawer.Drawer drawer = field(main, "drawer");
        drawer.setSelection(10008L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VisitsManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensTheInteractiveGuidePage() throws Exception {
        MainActivity main = home();
        ((com.mikepenz.materialdrawer.Drawer) field(main, "drawer")).setSelection(10017L, true);
        shadowOf(Looper.getMainLooper()).idle();
        android.net.Uri page = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("https", page.getScheme());
        assertTrue(page.toString(), page.getHost() != null && "1001".equals(page.getQueryParameter("appUserId")));
    }

    @Test
    public void headerPausesLocationSharingForAChosenTimeAndResumes() throws Exception {
        MainActivity main = home();
        android.widget.ImageView icon = ((com.mikepenz.materialdrawer.AccountHeader) field(main, "accountHeader")).getView().findViewById(R.id.ivPauseLocation);
        icon.performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.stopThirtyMinutes).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isLocationSharingPaused());
        assertEquals(com.brarinix.zoemob.api.util.CommonUtils.currentSeconds() + 1800, Integer.parseInt(settings.getValue("stopSharingLocation")), 2);
        assertEquals(com.mikepenz.google_material_typeface_library.GoogleMaterial.Icon.gmd_play_arrow,
                ((com.mikepenz.iconics.IconicsDrawable) icon.getDrawable()).getIcon());

        icon.performClick();
        assertTrue(!main.isLocationSharingPaused());
        assertEquals(com.mikepenz.google_material_typeface_library.GoogleMaterial.Icon.gmd_pause,
                ((com.mikepenz.iconics.IconicsDrawable) icon.getDrawable()).getIcon());
    }

    /** A new device with all permissions signs in with the phone the stand-in knows and reaches home. */
    private MainActivity home() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        signIn(start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN)), "+5511987654321");
        MainActivity main = (MainActivity) start(waitForStarted()).get();
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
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
                shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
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

    private Intent waitForStarted() throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null));
        return found[0];
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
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
