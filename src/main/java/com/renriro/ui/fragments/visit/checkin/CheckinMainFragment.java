/*
 * Builds the tabbed screen for a customer visit. When a planned visit id is set, it adds a
 * check-in tab and, if planned tasks exist, a tasks tab, followed by customer, plan and history
 * tabs. The customer and planned visit ids are static fields filled by loadArguments. The pager is
 * built once, in the first onResume, and the planned visit is loaded lazily through
 * ensurePlannedVisit. The current company and app user come from MainActivity and are kept up to
 * date by a registered listener, while activity results and retain-state queries are passed on to
 * every page.
 */
package com.renriro.ui.fragments.visit.checkin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.customer.CustomerFragment;
import com.renriro.ui.fragments.customer.CustomerHistoryFragment;
import com.renriro.ui.fragments.customer.CustomerPlanFragment;
import com.renriro.ui.fragments.visit.TasksFragment;
import com.google.android.material.tabs.TabLayout;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinMainFragment extends BaseFragment {
    /**
     * Static and shared by all instances; -1 means not given, and ensurePlannedVisit can fill
     * customerId from the visit.
     */
    private static long customerId = -1L;
    private static long plannedVisitId = -1L;
    /**
     * Guards the one-time build of the pager in onResume().
     */
    private boolean pagerBuilt = false;

    private View rootView;
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private TaskStore checkinService;
    private CustomerInfo customer;
    private Visit visit;
    private Context context;
    private MainActivity activity;
    private PanelAccess sessionCustomer;
    private Company2 sessionUser;

    private MainActivity.CompanyChangeListener sessionListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 user, PanelAccess customer) {
            // The session fields are replaced only when the company id or the app user id differs
            // from the stored one.
            if (sessionUser.getId() != user.getId() ||
                sessionCustomer.getAppUserId() != customer.getAppUserId()) {
                sessionUser = user;
                sessionCustomer = customer;
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is detached from its old parent before a new one is
        // inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }
        context = getActivity();
        activity = (MainActivity) getActivity();
        checkinService = TaskStoreFactory.create(context);
        sessionCustomer = activity.getCurrentAppUser();
        sessionUser = activity.getCurrentCompany();
        activity.registerCompanyListener(getClass().getSimpleName(), sessionListener);
        try {
            rootView = inflater.inflate(R.layout.customer_main_fragment, container, false);
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }
        return rootView;
    }

    @Override
    public final boolean isRetainingState() {
        // Returns true when there are no pages; otherwise it returns the last page checked, and
        // the loop stops at the first page that does not retain state.
        boolean state = true;
        if (pagerAdapter != null && viewPager != null) {
            int count = pagerAdapter.getCount();
            for (int n = 0; n < count; n++) {
                BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(n);
                if(fragment != null) {
                    state = fragment.isRetainingState();
                    if(!state) {
                        break;
                    }
                }
            }
        }
        return state;
    }

    private void highlightTab(int selected) {
        // Relies on the tab strip being TabLayout's first child and each tab's title being the
        // TextView at index 1; for selected 2, only the third title is bold.
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        int counter = strip.getChildCount();
        for (int n = 0; n < counter; n++) {
            LinearLayout tab = (LinearLayout) strip.getChildAt(n);
            TextView view = (TextView) tab.getChildAt(1);
            if (n == selected) {
                view.setTypeface(null, Typeface.BOLD);
            } else {
                view.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public final Company2 getSessionUser() {
        return sessionUser;
    }

    public final PanelAccess getSessionCustomer() {
        return sessionCustomer;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // pagerBuilt keeps later resumes from adding the pages a second time.
        if(!pagerBuilt) {
            pagerBuilt = true;
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            pagerAdapter=new ViewPagerAdapter(this.getChildFragmentManager());
            Bundle arguments = new Bundle();
            if (hasPlannedVisit()) {
                // One bundle is shared across tabs. The check-in tab gets plannedVisitId,
                // accomplishedId and id (both ids set to the visit's row id), and later keys are
                // added to the same bundle for the other tabs.
                Visit visit = this.visit;
                if (visit == null) {
                    visit = ensurePlannedVisit();
                }
                arguments.putLong("plannedVisitId", visit.getRowId());
                arguments.putLong("accomplishedId", visit.getAccomplishedId());
                arguments.putLong("id", visit.getRowId());
                CheckinFragment checkinFragment = new CheckinFragment();
                // readArguments is called on the CheckinFragment class, not on the new instance.
                CheckinFragment.readArguments(arguments);
                pagerAdapter.addFragment(checkinFragment, getString(R.string.make_checkin));
            }
            arguments.putLong("customerId", customerId);
            // ensurePlannedVisit stores the loaded visit in this.visit, so this is true whenever a
            // planned visit was loaded above.
            arguments.putBoolean("isPlannedVisit", this.visit!=null);
            if (hasPlannedVisit()) {
                Visit visit = this.visit;
                if (visit == null) {
                    visit = ensurePlannedVisit();
                }
                int counter = checkinService.countPlannedTasks(visit.getRowId());
                // With 3 planned tasks, for example, the tabs are check-in, tasks, customer, plan
                // and history; without a planned visit, only customer, plan and history.
                if (counter > 0) {
                    arguments.putLong("plannedVisitId", visit.getRowId());
                    TasksFragment tasksFragment=new TasksFragment();
                    tasksFragment.readArguments(arguments);
                    pagerAdapter.addFragment(tasksFragment, getString(R.string.tasks));
                }
            }
            CustomerFragment customerFragment=new CustomerFragment();
            customerFragment.readArguments(arguments);
            pagerAdapter.addFragment(customerFragment,getString(R.string.customer));
            pagerAdapter.addFragment(new CustomerPlanFragment(), getString(R.string.plan));
            pagerAdapter.addFragment(new CustomerHistoryFragment(), getString(R.string.history));
            viewPager.setAdapter(pagerAdapter);
            tabLayout=(TabLayout)rootView.findViewById(R.id.customerTabs);
            // Raw TabLayout constants: gravity 1 is GRAVITY_CENTER and mode 0 is MODE_SCROLLABLE.
            tabLayout.setTabGravity(1);
            tabLayout.setTabMode(0);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public final void onTabSelected(TabLayout.Tab tab) {
                    highlightTab(tab.getPosition());
                }
            });
            // Posted so it runs after layout, when the tab bar's measured width is known.
            tabLayout.post(layoutTabsAdjuster);
            highlightTab(0);
        }
    }

    Runnable layoutTabsAdjuster = new Runnable() {
        @Override
        public void run() {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // Tabs narrower than the screen switch to mode 1 (MODE_FIXED) and stretch to full
            // width. Wider tabs stay scrollable, with left padding of one seventh of the screen,
            // e.g. 154 px on a display 1080 px wide.
            if (tabLayout.getWidth() < width) {
                tabLayout.setTabMode(1);
                ViewGroup.LayoutParams layout = tabLayout.getLayoutParams();
                layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                tabLayout.setLayoutParams(layout);
            } else {
                tabLayout.setPadding(width / 7, 0, 0, 0);
                tabLayout.setTabMode(0);
            }
        }
    };

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Must be called before the pager is built; it also empties the caller's bundle.
     */
    public static void loadArguments(Bundle args) {
        customerId = args.getLong("customerId", -1L);
        plannedVisitId = args.getLong("plannedVisitId",-1L);
        args.clear();
    }

    private static boolean hasPlannedVisit() {
        // Zero counts as a planned visit id; only negative values mean there is none.
        return plannedVisitId >= 0;
    }

    private Visit ensurePlannedVisit() {
        // The visit is loaded once and cached; customerId is taken from the visit only when none
        // was given.
        if (visit == null) {
            visit = PlannedVisitStoreFactory.create(context).getById(plannedVisitId);
            if (customerId < 0) {
                customerId = visit.getCustomerForeignId();
            }
        }
        return visit;
    }

    public final CustomerInfo getCustomer() {
        return loadCustomer(false);
    }

    private CustomerInfo loadCustomer(boolean refresh) {
        // The lookup result is stored even when null, in which case the next call looks it up
        // again; with a planned visit, that visit's customer is used instead of customerId.
        if (customer == null) {
            CustomerStore service = CustomerStoreFactory.create(context);
            CustomerInfo customer = null;
            if (hasPlannedVisit()) {
                Visit visit = ensurePlannedVisit();
                if (visit != null) {
                    customer = service.getByForeignId(visit.getCustomerForeignId());
                }
            } else {
                customer = service.getByForeignId(customerId);
            }
            this.customer = customer;
        }
        return this.customer;
    }

    @Override
    public final void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        // Results arrive at this parent fragment, so each page is handed the same result in turn.
        if(pagerAdapter != null && viewPager != null) {
            int fragments = pagerAdapter.getCount();
            for(int n = 0; n < fragments; n++) {
                BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(n);
                if(fragment != null) {
                    fragment.onActivityResult(code,resultCode, data);
                }
            }
        }
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    /**
     * Keeps pages and titles in two parallel lists indexed alike; getItem returns the very
     * instance that was added, so the pages built in onResume are the ones shown.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public ViewPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        public final void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
