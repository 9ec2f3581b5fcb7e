/*
 * Builds a tabbed checkout screen for one visit. readArguments() stores the ids, and it must run
 * before onCreateView(). On the first onCreateView() the fragment resolves the visit with
 * findPlannedVisit() and loads its customer, then fills a ViewPager with a checkout page, an
 * optional tasks page and, when a customer record exists, customer, plan and history pages. If no
 * visit is found it shows a toast and pops itself. A listener registered with MainActivity keeps
 * the current company and plan in step, and onActivityResult() and isRetainingState() are passed
 * on to every page.
 */
package com.renriro.ui.fragments.visit.checkout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renriro.app.BaseFragment;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.customer.CustomerFragment;
import com.renriro.ui.fragments.customer.CustomerHistoryFragment;
import com.renriro.ui.fragments.customer.CustomerPlanFragment;
import com.renriro.ui.fragments.patient.PatientInfoFragment;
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
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public class CheckoutMainFragment extends BaseFragment {

    private Context context;
    /**
     * Each id defaults to -1, meaning absent; the lookups treat only values of 0 or more as set.
     */
    private long accomplishedId = -1;
    private long visitId = -1;
    private Visit plannedVisit;
    private long customerId = -1;
    private CustomerInfo customerRecord;
    /**
     * Set from the "goToTasks" argument and used once, by the next onResume().
     */
    private boolean goToTasks = false;
    /**
     * Guards the one-time build of pages and tabs; later onCreateView() calls return the same
     * rootView without rebuilding.
     */
    private boolean initialized = false;
    private ViewPager viewPager;
    private TabLayout checkoutTabs;
    private PanelAccess currentPlan;
    private Company2 currentCustomer;
    private long plannedVisitForeignId = -1;
    private View rootView;
    private MainActivity activity;
    private PlannedVisitStore visitRepository;
    private TaskStore taskRepository;
    private ViewPagerAdapter pagerAdapter;

    /**
     * Replaces the stored company and plan only when the company id or the app user id differs
     * from the current one.
     */
    private MainActivity.CompanyChangeListener selectionListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 newCompany, PanelAccess newPlan) {
            if (currentCustomer.getId() != newCompany.getId() ||
                    currentPlan.getAppUserId() != newPlan.getAppUserId()) {
                currentCustomer = newCompany;
                currentPlan = newPlan;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The view is inflated once and kept, so the pager and tabs attached to it survive
            // view recreation.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.checkout_main_fragment, container, false);
            }
        } catch (InflateException ex) {
            Logger.error(this.getClass().getName(), "Error inflating view!");
        }
        context = getActivity();
        activity = (MainActivity) getActivity();
        visitRepository = PlannedVisitStoreFactory.create(context);
        taskRepository = TaskStoreFactory.create(context);
        currentPlan = activity.getCurrentAppUser();
        currentCustomer = activity.getCurrentCompany();
        // Registered on every onCreateView() under the class's simple name.
        activity.registerCompanyListener(getClass().getSimpleName(), selectionListener);

        if (!initialized) {
            initialized = true;

            viewPager = rootView.findViewById(R.id.viewpager);
            pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
            Bundle params = new Bundle();

            // A visit found on an earlier pass is reused rather than looked up again.
            if(plannedVisit == null) {
                plannedVisit = findPlannedVisit();
            }
            if(plannedVisit != null) {
                // Loads the customer record into customerRecord; findPlannedVisit() may have just
                // filled customerId from the visit.
                CustomerInfo customerInfo = loadCustomer(false);

                //Add CheckoutFragment.
                params.putLong("plannedVisitForeignId", plannedVisit.getPlannedVisitForeignId());
                params.putLong("accomplishedId", plannedVisit.getAccomplishedId());
                params.putLong("id", plannedVisit.getRowId());
                CheckoutFragment checkoutFragment = new CheckoutFragment();
                // The ids reach CheckoutFragment through its static loadVisitIds() and are not set
                // on the new instance.
                CheckoutFragment.loadVisitIds(params);
                pagerAdapter.addFragment(checkoutFragment, getString(R.string.checkout));

                //Add Planned tasks.
                long plannedTasks = taskRepository.countPlannedTasks(plannedVisit.getRowId());
                // The tasks tab exists only when the visit has planned tasks. It then sits at
                // index 1, the page onResume() selects when goToTasks is set.
                if(plannedTasks > 0) {
                    // One Bundle is shared by every page, so later pages also see the keys added
                    // here.
                    params.putLong("plannedVisitId", plannedVisit.getRowId());
                    TasksFragment tasksFragment = new TasksFragment();
                    tasksFragment.readArguments(params);
                    pagerAdapter.addFragment(tasksFragment, getString(R.string.tasks));
                }

                //Add Customer Info
                params.putLong("customerId", customerId);
                // customerId here is either the passed argument or the visit's customer foreign id
                // filled in by findPlannedVisit().
                params.putBoolean("isPlannedVisit", plannedVisit != null);

                // The customer, plan and history pages exist only when a customer record was
                // found. A visit with 3 planned tasks and a known customer gives five tabs:
                // Checkout, Tasks, Customer, Plan, History. With no tasks and no customer it gives
                // just Checkout.
                if(customerInfo != null) {
                    // In patient mode a PatientInfoFragment takes the customer slot; it receives
                    // no arguments.
                    if(!ZmApplication.isPatientMode(context)) {
                        CustomerFragment customerFragment = new CustomerFragment();
                        customerFragment.readArguments(params);
                        pagerAdapter.addFragment(customerFragment, getString(R.string.customer));
                    } else {
                        pagerAdapter.addFragment(new PatientInfoFragment(), getString(R.string.customer));
                    }

                    //Add Plan Work
                    pagerAdapter.addFragment(new CustomerPlanFragment(), getString(R.string.plan));

                    //Add Sell History
                    pagerAdapter.addFragment(new CustomerHistoryFragment(), getString(R.string.history));
                }
                // The adapter is attached only after all pages are added, so the pager reads the
                // final page count.
                viewPager.setAdapter(pagerAdapter);

            } else {
                // With no visit the adapter is never set, so the tab setup below runs with an
                // empty pager.
                Toast.makeText(context, getString(R.string.service_visit_detail_error), Toast.LENGTH_LONG).show();
                activity.popFragment();
            }

            checkoutTabs = rootView.findViewById(R.id.checkoutTabs);
            // In TabLayout these constants mean centred gravity (1) and scrollable mode (0).
            // Scrollable mode lets tabWidthAdjuster measure the natural width of the tabs.
            checkoutTabs.setTabGravity(1);
            checkoutTabs.setTabMode(0);
            // Creates one tab per adapter page and takes each title from getPageTitle().
            checkoutTabs.setupWithViewPager(viewPager);
            checkoutTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    highlightTab(tab.getPosition());
                }
            });
            // Posted so it runs after layout, when getWidth() returns the measured width.
            checkoutTabs.post(tabWidthAdjuster);
            // The selection listener fires only on later changes, so the first tab is bolded here.
            highlightTab(0);
        }

        return rootView;
    }

    /**
     * If the scrollable tabs are narrower than the screen, it switches to fixed mode and stretches
     * the layout to full width so the tabs share the space. Otherwise it keeps scrolling and pads
     * the start by a seventh of the screen width; on a 1080 px wide screen that is 1080 / 7 = 154
     * px.
     */
    Runnable tabWidthAdjuster = new Runnable()
    {
        public void run()
        {
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            if(checkoutTabs.getWidth() < screenWidth) {
                checkoutTabs.setTabMode(1);
                ViewGroup.LayoutParams lParams = checkoutTabs.getLayoutParams();
                lParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                checkoutTabs.setLayoutParams(lParams);
            } else {
                checkoutTabs.setPadding(screenWidth / 7, 0, 0, 0);
                checkoutTabs.setTabMode(0);
            }
        }
    };

    /**
     * Returns false as soon as any page reports it cannot retain state. It returns true when every
     * page agrees or when the pager was never built. Each page is cast to BaseFragment.
     */
    @Override
    public boolean isRetainingState(){
        if(pagerAdapter != null && viewPager != null) {
            int count = pagerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                BaseFragment fragment = (BaseFragment)pagerAdapter.getItem(i);
                if (fragment != null) {
                    boolean canRetain = fragment.isRetainingState();
                    if(!canRetain){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks the tab strip, the TabLayout's first child, and sets the title of the selected tab
     * bold and every other title normal. It expects each tab view to be a LinearLayout whose
     * second child is the title TextView.
     */
    private void highlightTab(int selectedPosition) {
        int childCount = ((ViewGroup)checkoutTabs.getChildAt(0)).getChildCount();
        for(int i = 0; i < childCount; i++) {
            LinearLayout icontext = (LinearLayout)((ViewGroup)checkoutTabs.getChildAt(0)).getChildAt(i);
            TextView title = (TextView)icontext.getChildAt(1);
            if(i == selectedPosition) {
                title.setTypeface(null, Typeface.BOLD);
            } else {
                title.setTypeface(null, Typeface.NORMAL);
            }

        }
    }

    public Company2 getCurrentCustomer() {
        return currentCustomer;
    }
    public PanelAccess getCurrentPlan(){
        return currentPlan;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(goToTasks){
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }
            // Cleared even when there is no pager, so later resumes keep whatever tab the user
            // chose.
            goToTasks = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    /**
     * Missing keys fall back to -1 or false; a null bundle leaves every field as it was.
     */
    public void readArguments(Bundle arguments) {
        if(arguments == null) return;
        plannedVisitForeignId = arguments.getLong("plannedVisitForeignId", -1);
        accomplishedId = arguments.getLong("accomplishedId", -1);
        visitId = arguments.getLong("id", -1);
        customerId = arguments.getLong("customerId", -1);
        goToTasks = arguments.getBoolean("goToTasks", false);
    }

    /**
     * Tries three lookups in order and keeps the first hit: by row id, then the visit after the
     * accomplished id, then the current visit for the foreign id. For example, with visitId -1 and
     * accomplishedId 42 it calls getNext(42). customerId is taken from the visit only when none
     * was passed.
     */
    public Visit findPlannedVisit() {
        Visit plannedVisit = null;
        if(hasVisitId()){
            plannedVisit = visitRepository.getById(visitId);
        }
        if(plannedVisit == null && accomplishedId >= 0) {
            plannedVisit = visitRepository.getNext(accomplishedId);
        }
        if(plannedVisit == null && plannedVisitForeignId >= 0) {
            plannedVisit =  visitRepository.getCurrent(plannedVisitForeignId);
        }

        if(plannedVisit != null && customerId < 0) {
            customerId = plannedVisit.getCustomerForeignId();
        }
        return plannedVisit;
    }

    private boolean hasVisitId() {
        return  visitId >= 0;
    }

    public CustomerInfo getCustomer() {
        return loadCustomer(false);
    }

    /**
     * Returns the cached record unless it is null or forceLoad is set. With a visit id, the
     * customer comes from the visit's customer foreign id, which re-runs findPlannedVisit().
     * Otherwise it is looked up by customerId. If that visit is not found, the previous record is
     * kept.
     */
    public CustomerInfo loadCustomer(boolean forceLoad) {
        if(customerRecord == null || forceLoad) {
            CustomerStore customerRepository = CustomerStoreFactory.create(context);
            if (hasVisitId()) {
                Visit visit = findPlannedVisit();
                if(visit != null) {
                    customerRecord = customerRepository.getByForeignId(visit.getCustomerForeignId());
                }
            } else {
                customerRecord = customerRepository.getByForeignId(customerId);
            }
        }
        return customerRecord;
    }

    /**
     * Sends the result to each page in the adapter, casting each one to BaseFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(pagerAdapter != null && viewPager != null) {
            int count = pagerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                BaseFragment fragment = (BaseFragment)pagerAdapter.getItem(i);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }

    }

    /**
     * Holds pre-built page instances and their titles in two parallel lists. addFragment() keeps
     * the lists the same length, so a position indexes both.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
