/*
 * Hosts a patient's screen as a tab pager and resolves the patient, the planned visit and the plan
 * text, which child fragments read back through the public getters. readArguments must be called
 * before the fragment resumes, and it fills static fields shared by every instance. On the first
 * resume after each new view, the pager is built from those values. Tab sizing is then adjusted
 * after layout, and the selected title is drawn in bold. The current company and app user come
 * from MainActivity and are replaced through a change listener.
 */
package com.renriro.ui.fragments.patient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.customer.CustomerHistoryFragment;
import com.renriro.ui.fragments.visit.TasksFragment;
import com.google.android.material.tabs.TabLayout;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public class PatientMainFragment extends BaseFragment {

    private Context context;
    /**
     * These three are static, so every instance sees the values of the last readArguments call; -1
     * means none.
     */
    private static long patientId = -1;
    private static long plannedVisitId = -1;
    private static boolean fromAdapter = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View rootView;
    private ViewPagerAdapter pagerAdapter;
    /**
     * Cached by loadPatient; readArguments does not clear it.
     */
    private CustomerInfo patient;
    private TaskStore taskStore;
    /**
     * planLoaded guards loadPlanText, so field values are appended to planText only once per
     * instance.
     */
    private boolean planLoaded = false;
    private String planText = "";
    private boolean pagerBuilt = false;
    private PanelAccess appUser;
    private Company2 company;
    private MainActivity mainActivity;

    /**
     * Replaces the stored company and app user when either id differs from the current one.
     */
    private MainActivity.CompanyChangeListener listener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 newCompany, PanelAccess newAppUser) {
            if (company.getId() != newCompany.getId() || appUser.getAppUserId() != newAppUser.getAppUserId()) {
                PatientMainFragment.this.company = newCompany;
                PatientMainFragment.this.appUser = newAppUser;
            }
        }
    };

    /**
     * Posted after the tabs are set up, so it runs once the TabLayout has been measured. Example:
     * on a 1080-pixel-wide screen screenSize is 930. Tabs 800 wide switch to fixed, filling mode
     * at full width, while tabs 1000 wide stay scrollable with 930 / 7 = 132 pixels of left
     * padding.
     */
    Runnable tabLayoutAdjuster = new Runnable() {
        @Override
        public void run() {
            int paddingL = 0;
            int screenSize = context.getResources().getDisplayMetrics().widthPixels - 150;
            int widthTabLayout = tabLayout.getWidth();

            if (widthTabLayout <= screenSize) {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                ViewGroup.LayoutParams layoutpar = tabLayout.getLayoutParams();
                layoutpar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                tabLayout.setLayoutParams(layoutpar);
            } else {
                paddingL = (screenSize / 7);

                tabLayout.setPadding(paddingL, 0, 0, 0);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        context = getActivity();

        mainActivity = ((MainActivity) getActivity());
        taskStore = TaskStoreFactory.create(context);
        appUser = mainActivity.getCurrentAppUser();
        company = mainActivity.getCurrentCompany();

        // Registered under this class's simple name. The listener keeps company and appUser
        // current for getCustomer and getVisit.
        mainActivity.registerCompanyListener(getClass().getSimpleName(), listener);

        try {
            rootView = inflater.inflate(R.layout.patient_main_fragment, container, false);
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }
        // A new view needs a new pager, so onResume builds it again.
        pagerBuilt = false;

        return rootView;
    }

    /**
     * Returns the current Company2, whose id PatientHistoryFragment passes to its adapter.
     */
    public Company2 getCustomer() {
        return company;
    }

    public PanelAccess getVisit() {
        return appUser;
    }

    // Shows the title of the selected tab in bold
    private void selectTab(int position) {
        // Relies on the TabLayout's first child holding one LinearLayout per tab with the title
        // TextView at index 1; any other tab view layout breaks these casts.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            TextView tabTextView = (TextView) ((LinearLayout) vg.getChildAt(j)).getChildAt(1);
            if (j == position)
                tabTextView.setTypeface(null, Typeface.BOLD);
            else
                tabTextView.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager is built on the first call after each new view, so the set of tabs is fixed for
        // that view.
        // Order: patient, tasks (only when a planned visit has tasks), plan (only when the plan
        // text is not blank), history.
        if (!pagerBuilt) {
            pagerBuilt = true;
            viewPager = rootView.findViewById(R.id.viewpager);
            pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
            pagerAdapter.addFragment(new PatientInfoFragment(), getString(R.string.patient));

            // The count is queried before the visit check, so it also runs with plannedVisitId -1.
            // The tab needs both a positive count and a planned visit.
            int plannedTasks = taskStore.countPlannedTasks(plannedVisitId);

            if (plannedTasks > 0 && hasPlannedVisit()) {
                Bundle arguments = new Bundle();
                // TasksFragment receives the planned visit id through its readArguments, not
                // through setArguments.
                arguments.putLong("plannedVisitId", plannedVisitId);

                TasksFragment taskFragment = new TasksFragment();
                taskFragment.readArguments(arguments);

                pagerAdapter.addFragment(taskFragment, getString(R.string.tasks));
            }

            // hasPlan loads and caches the plan text on first use, which also resolves the
            // patient.
            if (hasPlan())
                pagerAdapter.addFragment(new PatientPlanFragment(), getString(R.string.plan));
            pagerAdapter.addFragment(new CustomerHistoryFragment(), getString(R.string.history));
            viewPager.setAdapter(pagerAdapter);
            tabLayout = rootView.findViewById(R.id.patientTabs);

            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            // setupWithViewPager creates one tab per page, titled by getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectTab(tab.getPosition());
                }
            });
            tabLayout.post(tabLayoutAdjuster);
            // Bolds the first title at once, because the listener only reacts to selections made
            // after it was added.
            selectTab(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Locks portrait whenever this fragment is hidden or shown.
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    /**
     * Stores the navigation arguments in the static fields; missing keys fall back to -1, false
     * and -1. Call it before onResume builds the pager and before the patient is first loaded,
     * since the patient is cached afterwards.
     */
    public static void readArguments(Bundle arguments) {
        patientId = arguments.getLong("patientId", -1);
        fromAdapter = arguments.getBoolean("isFromAdapter", false);
        plannedVisitId = arguments.getLong("plannedVisitId", -1);
    }

    /**
     * Keeps page fragments and titles in two parallel lists. addFragment is the only writer, so
     * index i of each list belongs to the same page.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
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

    /**
     * The default plannedVisitId of -1 means no planned visit.
     */
    private static boolean hasPlannedVisit() {
        return plannedVisitId >= 0;
    }

    private Visit plan = null;

    /**
     * Loads the planned visit once and caches it. A null result is not cached, so the lookup runs
     * again on the next call.
     */
    public Visit getPlan() {
        if (plan == null) {
            plan = PlannedVisitStoreFactory.create(context).getById(plannedVisitId);
        }
        return plan;
    }

    public CustomerInfo getPatient() {
        return loadPatient(false);
    }

    /**
     * Lookup order: the planned visit's customer, then patientId by getByForeignId, or by
     * getById when fromAdapter is true. If the planned visit is not found, patient
     * keeps its previous value. force bypasses the cache.
     */
    public CustomerInfo loadPatient(boolean force) {
        // With force false the cached patient is returned. A lookup that yields null leaves
        // patient null, so it is tried again on the next call.
        if (patient == null || force) {
            CustomerStore store = CustomerStoreFactory
                    .create(context);
            if (hasPlannedVisit()) {
                Visit plan = getPlan();
                if (plan != null) {
                    patient = store.getByForeignId(plan.getCustomerForeignId());
                }
            } else if (!fromAdapter) {
                patient = store.getByForeignId(patientId);
            } else {
                patient = store.getById(patientId);
            }
        }
        return patient;
    }

    /**
     * Loads the plan text on the first call, then reports whether it holds anything besides
     * whitespace; "  " gives false. Any exception while checking is logged and gives false.
     */
    public boolean hasPlan() {
        if (!planLoaded) {
            loadPlanText();
        }
        try {
            return !TextUtils.isEmpty(planText.trim());
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error to check customer has a plan!");

            return false;
        }
    }

    /**
     * Builds the plan text once from the patient's therapeuticPlan extra fields and caches it,
     * even when it is empty or no patient is found, so later changes to the patient are not picked
     * up.
     */
    public String loadPlanText() {
        if (planLoaded)
            return planText;

        CustomerInfo loadedPatient = loadPatient(false);
        List<CustomerInfo.ScreenLabel> screenLabels = loadedPatient != null ? loadedPatient.getExtraFields(context, "therapeuticPlan") : null;

        if (screenLabels != null && screenLabels.size() > 0) {
            for (CustomerInfo.ScreenLabel screenLabel : screenLabels) {
                String title = screenLabel.getTitle();

                if (!TextUtils.isEmpty(title)) {
                    // Only screens titled Informações, ignoring case, contribute.
                    if (title.equalsIgnoreCase("Informações")) {
                        for (CustomerInfo.Label label : screenLabel.getLabels()) {
                            for (CustomerInfo.ExtraField field : label.getFields()) {
                                String type = field.getType();

                                // Only fields whose type is text or string, ignoring case, are
                                // used.
                                if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("string"))) {
                                    // Values are joined in field order with no separator; "Rest"
                                    // and "Diet" give "RestDiet".
                                    planText += field.getValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        planLoaded = true;

        return planText;
    }
}
