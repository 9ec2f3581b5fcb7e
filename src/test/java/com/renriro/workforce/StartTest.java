package com.renriro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.Application;
import com.renriro.FromStart;
import com.renriro.MainScreen;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.NewCompanyActivity;
import com.renriro.ui.activities.SplashScreenActivity;
import com.renriro.ui.activities.TryPanelActivity;
import com.renriro.ui.activities.WebViewSupportActivity;
import com.renriro.ui.fragments.customer.CustomerFragment;
import com.renriro.ui.fragments.customer.CustomerMainFragment;
import com.renriro.ui.fragments.customer.CustomersPortfolio;
import com.renriro.ui.fragments.Dashboard;
import com.renriro.ui.fragments.DatePlannedVisitsFragment;
import com.renriro.ui.fragments.MainFragment;
import com.renriro.ui.fragments.PerformanceFragment;
import com.renriro.ui.fragments.QuizListFragment;
import com.renriro.ui.fragments.VisitsHistory;
import com.renriro.ui.fragments.WorkforceCompanyInfo;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The workforce edition (application id com.renriro) from the launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartTest {

    static final String PHONE = "+5511987654321";

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        start = new FromStart().company(PHONE, ",\"zfServiceId\":3", "");
    }

    @After
    public void tearDown() {
        start.stop();
    }

    @Test
    public void theHomePageIsTheDashboardWhoseButtonsOpenTheirScreens() throws Exception {
        assertEquals("com.renriro", start.app.getPackageName());
        start.plan("Bakery", System.currentTimeMillis() / 1000 + 600, "p");
        MainActivity main = start.home(PHONE);
        View view = MainScreen.child(main, Dashboard.class).getView();
        TextView today = view.findViewById(R.id.tvTodayVisits);
        assertTrue(StandInFixture.await(() -> start.app.getString(R.string.pendencies).equals(today.getText().toString())));
        view.findViewById(R.id.btnTodayVisits).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainFragment.getPagerPosition());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnDatePlanned).getVisibility());

        int[] buttons = {R.id.btnPerformance, R.id.btnHistory, R.id.btnPortfolio, R.id.btnDatePlanned};
        Class<?>[] screens = {PerformanceFragment.class, VisitsHistory.class, CustomersPortfolio.class, DatePlannedVisitsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(main.getCurrentFragment()));
        }
    }

    @Test
    public void theDrawerOffersPerformancePendingFormsTheCompanyInfoAndSupportAsTheDashboardDoes() throws Exception {
        start.stop();
        start = new FromStart().company(PHONE, ",\"zfServiceId\":3", ",\"representedUsers\":[{\"userId\":777}]"); // an active user
        MainActivity main = start.home(PHONE);
        assertTrue(FromStart.tap(main, 10011L) instanceof PerformanceFragment);
        assertTrue(FromStart.tap(main, 10007L) instanceof QuizListFragment);
        assertTrue(FromStart.tap(main, 10010L) instanceof WorkforceCompanyInfo);
        FromStart.tap(main, 20016L);
        assertEquals(WebViewSupportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The manager panel is only for companies created by the app.
        assertEquals(-1, ((com.mikepenz.materialdrawer.Drawer) FromStart.field(main, "drawer")).getStickyFooterPosition(20013L));

        // Back home, the Dashboard's support button opens the chat on the user's company too.
        FromStart.tap(main, 10000L);
        View support = main.findViewById(R.id.btnSupport);
        assertEquals(View.VISIBLE, support.getVisibility());
        support.performClick();
        WebViewSupportActivity chat = (WebViewSupportActivity) start.start(shadowOf(main).getNextStartedActivity()).get();
        String url = shadowOf((WebView) chat.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("&companyId=101&"));
    }

    @Test
    public void aPortfolioRowOpensTheCustomerScreen() throws Exception {
        start.standIn.seed("customers", "{\"accountId\":501,\"name\":\"Bakery\",\"addrCity\":\"Porto\"}");
        MainActivity main = start.home(PHONE);
        main.findViewById(R.id.btnPortfolio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rvPortfolio);
        assertTrue(StandInFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        SignedIn.layOut(list);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CustomerMainFragment customer = (CustomerMainFragment) main.getCurrentFragment();
        assertTrue(customer.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CustomerFragment));
    }

    @Test
    public void aPhoneWithoutCompanyCreatesOneAndReachesHome() throws Exception {
        MainActivity main = createCompany();
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
        assertEquals("Bee Shops", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals(3, start.standIn.state("companies").getJSONObject(1).getInt("zfServiceId"));
    }

    @Test
    public void aCompanyCreatedByTheAppOffersTheManagerPanel() throws Exception {
        MainActivity main = createCompany();
        FromStart.tap(main, 20013L);
        assertEquals(TryPanelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A phone the stand-in doesn't know signs in and creates its company (AlreadyHasCompany, NewCompanyActivity). */
    private MainActivity createCompany() throws Exception {
        shadowOf(start.app).grantPermissions(FromStart.PERMISSIONS);
        start.signIn(start.start(new Intent(start.app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN)), "+5511900001111");
        Activity hasCompany = start.start(start.waitForStarted()).get();
        hasCompany.findViewById(R.id.btnNewCompany).performClick();
        NewCompanyActivity form = (NewCompanyActivity) start.start(shadowOf(start.app).getNextStartedActivity()).get();
        ((EditText) form.findViewById(R.id.etCompanyName)).setText("Bee Shops");
        ((EditText) form.findViewById(R.id.etUserName)).setText("Bia");
        ((EditText) form.findViewById(R.id.etEmail)).setText("bia@bee.example");
        ((EditText) form.findViewById(R.id.etPass)).setText("secret1");
        ((EditText) form.findViewById(R.id.etRepeatPass)).setText("secret1");
        pickFirstOption(form, R.id.tvIndustry, false);
        pickFirstOption(form, R.id.tvIndustryObjective, true);
        form.findViewById(R.id.btnSignUp).performClick();

        return (MainActivity) start.start(start.waitForStarted()).get();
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
}
