package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.Application;
import com.renriro.FromStart;
import com.renriro.MainScreen;
import com.renriro.ui.fragments.MainFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start, from the launcher to the home screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartTest {

    private FromStart from;
    private android.app.Application app;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        from = new FromStart();
        app = from.app;
        settings = SettingsFactory.create(app);
        from.standIn.seed("companies", "{\"zfCompanyId\":101,\"accountId\":501,\"companyName\":\"Acme\",\"tradingName\":\"Acme\",\"zfServiceId\":2}");
        from.standIn.seed("appUsers", "{\"zfAppUserId\":1001,\"accountId\":501,\"name\":\"Ana\",\"phoneNumber\":\"+5511987654321\",\"email\":\"ana@acme.example\",\"representedUsers\":[{\"userId\":9,\"email\":\"ana@acme.example\"}]}");
    }

    @After
    public void tearDown() {
        from.stop();
    }

    @Test
    public void newDeviceAcceptsTermsSignsInAndReachesHome() throws Exception {
        MainActivity main = home();
        assertEquals("Acme", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals(1001L, main.getCurrentAppUser().getAppUserId());
        com.mikepenz.materialdrawer.AccountHeader header = FromStart.field(main, "accountHeader");
        assertEquals("Acme", header.getActiveProfile().getName().getText());
        // this package's home page is the simple one (SalesManFragment) in place of the Dashboard
        assertTrue(MainScreen.child(main, com.renriro.ui.fragments.SalesManFragment.class) != null);
    }

    @Test
    public void homeCountsTodaysVisitsInWords() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        from.standIn.seed("plannedVisits", "[{\"zfAppUserId\":1001,\"zfCompanyId\":101,\"startTime\":" + now + ",\"status\":\"p\"},"
                + "{\"zfAppUserId\":1001,\"zfCompanyId\":101,\"startTime\":" + now + ",\"status\":\"p\"}]");
        MainActivity main = home();
        View page = main.getCurrentFragment().getView();
        assertTrue(StandInFixture.await(() -> "2".equals(((TextView) page.findViewById(R.id.tvTotalVisits)).getText().toString())));
        assertEquals("Today we have", ((TextView) page.findViewById(R.id.tvVisitTitle)).getText().toString());
        assertEquals("visits", ((TextView) page.findViewById(R.id.tvVisitDesc)).getText().toString());
    }

    @Test
    public void permissionCarouselPagesAndAsks() throws Exception {
        ActivityController<?> terms = from.start(new Intent(app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
        from.signIn(terms, "+5511987654321");
        Activity carousel = from.start(from.waitForStarted()).get();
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
        from.standIn.seed("appVersions", "{\"lastVersion\":\"9.0\",\"updateCode\":2}");
        com.brarinix.zoemob.api.sync.AppVersionSync sync = com.brarinix.zoemob.api.sync2.SyncFactory.getEventSync(app);
        new Thread(sync::checkAppVersion).start();
        Intent next = from.waitForStarted();
        assertEquals(AppVersionMandatoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Activity update = from.start(next).get();
        assertTrue(update instanceof AppVersionMandatoryActivity && !update.isFinishing());
    }

    @Test
    public void updateButtonOpensTheWebStoreWhenNoStoreAppIsInstalled() throws Exception {
        settings.putValue("appVersionHasUpdate", "2");
        settings.putValue("appVersionServer", "9.0");
        Activity update = from.start(new Intent(app, AppVersionMandatoryActivity.class)).get();
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        update.findViewById(R.id.btnUpdateApp).performClick();
        assertEquals(web.getData(), shadowOf(update).getNextStartedActivity().getData());
    }

    @Test
    public void switchingCompanyReloadsHeaderAndHome() throws Exception {
        from.standIn.seed("companies", "{\"zfCompanyId\":102,\"accountId\":502,\"companyName\":\"Beta\",\"zfServiceId\":2}");
        from.standIn.seed("appUsers", "{\"zfAppUserId\":1002,\"accountId\":502,\"name\":\"Ana B\",\"phoneNumber\":\"+5511987654321\"}");
        MainActivity main = home();
        com.mikepenz.materialdrawer.AccountHeader header = FromStart.field(main, "accountHeader");
        header.setActiveProfile(1002L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002L, main.getCurrentAppUser().getAppUserId());
        assertEquals("Beta", main.getCurrentCompany().getName());
        assertEquals("1002", settings.getValue("appUserSelected"));
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void switchRefusedOnTheStartAVisitScreenStaysOnTheShownCompany() throws Exception {
        MainActivity main = updateCompanies(); // its companies sync rebuilds the header's profiles
        main.openScreen(10002L);
        shadowOf(Looper.getMainLooper()).idle();
        ((com.mikepenz.materialdrawer.AccountHeader) FromStart.field(main, "accountHeader")).setActiveProfile(1003L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1001L, main.getCurrentAppUser().getAppUserId());
        assertEquals("Acme", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
    }

    @Test
    public void blockedCompanyShowsBlockedScreenAndStays() throws Exception {
        from.standIn.seed("companies", "{\"zfCompanyId\":102,\"accountId\":502,\"companyName\":\"Beta\",\"zfServiceId\":2,\"status\":\"b\"}");
        from.standIn.seed("appUsers", "{\"zfAppUserId\":1002,\"accountId\":502,\"name\":\"Ana B\",\"phoneNumber\":\"+5511987654321\"}");
        MainActivity main = home();
        com.mikepenz.materialdrawer.AccountHeader header = FromStart.field(main, "accountHeader");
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
        MainActivity main = (MainActivity) from.start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("zlifecare://history"))
                .setPackage(app.getPackageName())).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof com.renriro.ui.fragments.VisitsHistory);
    }

    @Test
    public void updateCompaniesBringsTheEmailsCompanies() throws Exception {
        MainActivity main = updateCompanies();
        ((com.mikepenz.materialdrawer.AccountHeader) FromStart.field(main, "accountHeader")).setActiveProfile(1003L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gamma", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals("1003", settings.getValue("appUserSelected"));
    }

    /** Home, then "update companies" brings Gamma (app user 1003), a company of the user's email, into the header. */
    private MainActivity updateCompanies() throws Exception {
        MainActivity main = home();
        assertTrue(StandInFixture.await(() -> main.getCurrentAppUser().getRepresentedUserEmail() != null));
        from.standIn.seed("companies", "{\"zfCompanyId\":103,\"accountId\":503,\"companyName\":\"Gamma\",\"zfServiceId\":2}");
        from.standIn.seed("appUsers", "{\"zfAppUserId\":1003,\"accountId\":503,\"name\":\"Ana G\",\"email\":\"ana@acme.example\"}");
        com.mikepenz.materialdrawer.AccountHeader header = FromStart.field(main, "accountHeader");
        // Tapped while the start's own company sync is within its 20 s throttle.
        header.toggleSelectionList(main);
        ((com.mikepenz.materialdrawer.Drawer) FromStart.field(main, "drawer")).setSelection(-10L, true);
        assertTrue(StandInFixture.await(() -> header.getProfiles().stream().anyMatch(p -> p.getIdentifier() == 1003L)));
        return main;
    }

    @Test
    public void drawerOffersTheVisitsManager() throws Exception {
        MainActivity main = home();
        com.mikepenz.materialdrawer.Drawer drawer = FromStart.field(main, "drawer");
        drawer.setSelection(10008L, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VisitsManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensTheInteractiveGuidePage() throws Exception {
        MainActivity main = home();
        ((com.mikepenz.materialdrawer.Drawer) FromStart.field(main, "drawer")).setSelection(10017L, true);
        shadowOf(Looper.getMainLooper()).idle();
        android.net.Uri page = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("https", page.getScheme());
        assertTrue(page.toString(), page.getHost() != null && "1001".equals(page.getQueryParameter("appUserId")));
    }

    @Test
    public void headerPausesLocationSharingForAChosenTimeAndResumes() throws Exception {
        MainActivity main = home();
        android.widget.ImageView icon = ((com.mikepenz.materialdrawer.AccountHeader) FromStart.field(main, "accountHeader")).getView().findViewById(R.id.ivPauseLocation);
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

    private MainActivity home() throws Exception {
        return from.home("+5511987654321");
    }
}
