package com.renriro.ui.fragments.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renriro.MainScreen;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brarinix.zoemob.api.sync.StandInFixture;

/**
 * The customer portfolio (drawer 10005) against the stand-in, and the customer screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CustomersPortfolioTest {

    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"", "zfCustomerPagURL");
        long account = main.accountId();
        main.standIn.seed("customers", "[{\"accountId\":" + account + ",\"name\":\"Bakery\",\"addrCity\":\"Porto\"},"
                + "{\"accountId\":" + account + ",\"name\":\"Florist\",\"addrCity\":\"Lisboa\"}]");
        main.start();
    }

    @After
    public void tearDown() {
        main.stop();
    }

    @Test
    public void listsThePulledCustomersAndFiltersBySearch() throws Exception {
        main.open(10005L);
        RecyclerView list = main.activity.findViewById(R.id.rvPortfolio);
        assertTrue(StandInFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));

        Toolbar toolbar = main.activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(1).getActionView();
        search.setQuery("flor", false);

        assertTrue(StandInFixture.await(() -> list.getAdapter().getItemCount() == 1));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void anOpenedCustomerKeepsItsTabsWhenTheUserComesBackToIt() throws Exception {
        main.open(10005L);
        RecyclerView list = main.activity.findViewById(R.id.rvPortfolio);
        assertTrue(StandInFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // as a row opens it outside patient mode
        Bundle args = new Bundle();
        args.putBoolean("isFromAdapter", true);
        args.putLong("customerId", (Long) list.getChildAt(0).getTag());
        CustomerMainFragment customer = show(args);
        assertNotNull(((ViewPager) customer.getView().findViewById(R.id.viewpager)).getAdapter());

        main.open(10003L);
        main.activity.getSupportFragmentManager().popBackStackImmediate();
        MainScreen.idle();

        assertSame(customer, main.activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
        ViewPager pager = customer.getView().findViewById(R.id.viewpager);
        assertNotNull(pager.getAdapter());
        assertTrue(((TabLayout) customer.getView().findViewById(R.id.customerTabs)).getTabCount() > 0);
    }

    /** Shows the customer screen with these arguments, as the screens that open it do. */
    private CustomerMainFragment show(Bundle args) {
        CustomerMainFragment customer = new CustomerMainFragment();
        CustomerMainFragment.loadArguments(args);
        main.activity.showFragment(customer);
        MainScreen.idle();
        return customer;
    }

    /** Opens the customer screen on Bakery as a push that asks to sync it does. */
    private CustomerMainFragment openSynced() throws Exception {
        Bundle args = new Bundle();
        args.putLong("customerId", main.standIn.state("customers").getJSONObject(0).getLong("zfCustomerId"));
        args.putBoolean("syncCustomer", true);
        return show(args);
    }

    @Test
    public void theSyncedCustomerScreenShowsThePagesItRebuilt() throws Exception {
        CustomerMainFragment customer = openSynced();
        ViewPager pager = customer.getView().findViewById(R.id.viewpager);
        Object built = pager.getAdapter();
        assertTrue(StandInFixture.await(() -> pager.getAdapter() != built));
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(0).isAdded());
    }

    @Test
    public void aCustomerSyncThatEndsAfterTheUserLeftIsDropped() throws Exception {
        openSynced();
        main.activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(StandInFixture.await(() -> main.sent(49)));
        Thread.sleep(100);
        MainScreen.idle();
    }

    @Test
    public void theCustomerScreenOpensWithoutItsVisitOrCustomerOnThePhone() throws Exception {
        // a planned visit no longer stored, with no customer id
        Bundle visitGone = new Bundle();
        visitGone.putLong("plannedVisitId", 4242L);
        // a customer that a push asks to sync before the phone has it
        Bundle notPulled = new Bundle();
        notPulled.putLong("customerId", 4242L);
        notPulled.putBoolean("syncCustomer", true);
        for (Bundle args : new Bundle[] {visitGone, notPulled}) {
            CustomerMainFragment customer = show(args);
            // the customer and history tabs
            assertEquals(2, ((TabLayout) customer.getView().findViewById(R.id.customerTabs)).getTabCount());
        }
    }
}
