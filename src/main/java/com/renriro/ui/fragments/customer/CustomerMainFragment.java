/*
 * Hosts a customer screen as a tabbed pager whose pages depend on the loaded data. The static
 * loadArguments must run first; it stores the account, customer and planned-visit ids shared by
 * every instance. The first onResume after a view is created builds the pages: check-in if a
 * planned visit is found, then customer, then plan if the customer's plan extra fields hold text,
 * then history, then tasks if the visit has planned tasks. Child pages such as the history list
 * read the customer and account back through getCustomer, getAccount and getAccountSettings. When
 * syncCustomer is set, each resume starts a customer sync, and a message with code 49 reloads the
 * customer and rebuilds the pages under new item ids.
 */
package com.renriro.ui.fragments.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.renriro.app.ZmActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.visit.TasksFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.google.android.material.tabs.TabLayout;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerMainFragment
        extends BaseFragment {
    private ViewPager
            viewPager;
    private ViewPagerAdapter
            pagerAdapter;
    private boolean
            tabsInitialized = false;
    /**
     * Counts reloads triggered by the sync handler and feeds getItemId, so rebuilt pages get ids
     * the pager has not seen.
     */
    private int
            reloads = 0;
    private TabLayout
            tabLayout;
    private View
            view;
    private Context
            context;
    /**
     * Static values written by loadArguments and shared by every instance. -1 means the value was
     * not given.
     */
    private static long
            customerId = -1, plannedVisitId = -1, accountId = -1;
    /**
     * isFromAdapter makes customerId a row id instead of a foreign id. syncCustomer makes each
     * resume start a sync.
     */
    private static boolean
            isFromAdapter = false, syncCustomer = false;
    private Visit
            plannedVisit;
    private TaskStore
            taskRepository;
    private CustomerStore
            syncManager;
    private CustomerInfo
            customer;
    private Company2
            account;
    private PanelAccess
            accountSettings;
    private MainActivity
            mainActivity;
    /**
     * planText collects the values of matching text fields. planChecked stops hasPlan from
     * scanning again until a reload resets it.
     */
    private boolean
            planChecked = false;
    private String
            planText = "";
    private MainActivity.CompanyChangeListener
            accountListener = new MainActivity.CompanyChangeListener() {
        @Override
        public final void onCompanyChanged(
                Company2 newCompany, PanelAccess newAppUser) {
            if (account.getCompanyForeignId() != newCompany.getCompanyForeignId() || accountSettings.getAppUserId() != newAppUser.getAppUserId()) {
                account = newCompany;
                accountSettings = newAppUser;
            }
        }
    };

    public CustomerMainFragment() {
    }

    @Override
    public final boolean isRetainingState() {
        // Returns true only if every non-null page reports it retains its state, and stops at the
        // first false. A missing pager or an empty one counts as true.
        boolean isValid = true;
        if (pagerAdapter != null && viewPager != null) {
            int pagerCount = pagerAdapter.getCount();
            for (int c = 0; c < pagerCount; c++) {
                BaseFragment baseFragment = (BaseFragment) pagerAdapter.getItem(c);
                if (baseFragment != null) {
                    isValid = baseFragment.isRetainingState();
                    if (!isValid) {
                        break;
                    }
                }
            }
        }
        return isValid;
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A previous view is detached from its old container, although a fresh view is inflated
        // below in every case.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        context = getActivity();
        taskRepository = TaskStoreFactory.create(context);
        syncManager = CustomerStoreFactory.create(context);

        ZmActivity activity = (ZmActivity) getActivity();
        // Under MainActivity the account follows the current selection and later changes arrive
        // through the listener. Otherwise both are loaded from stores by the static accountId.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            this.accountSettings = mainActivity.getCurrentAppUser();
            this.account = mainActivity.getCurrentCompany();
            mainActivity.registerCompanyListener(getClass().getSimpleName(), accountListener);
        } else {
            AppUserStore appUserStore = AppUserStoreFactory.create(context);
            CompanyStore accountStore = CompanyStoreFactory.create(context);
            this.accountSettings = appUserStore.getByAccount(accountId);
            this.account = accountStore.getByForeignId(accountId);
        }
        try {
            view = inflater.inflate(R.layout.customer_main_fragment, container, false);
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }
        // Resetting the flag makes the next onResume build the pager and tabs on this new view.
        tabsInitialized = false;
        return view;
    }

    private void highlightTab(int tabPosition) {
        // Walks the tab strip, which is the first child of the TabLayout, and treats each tab
        // view's second child as its title TextView. The selected title is made bold and the rest
        // are set to normal.
        for (int i = 0; i < ((ViewGroup) tabLayout.getChildAt(0)).getChildCount(); i++) {
            LinearLayout tabContainer = (LinearLayout) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            TextView tabTitle = (TextView) tabContainer.getChildAt(1);
            if (i == tabPosition) {
                tabTitle.setTypeface(null, Typeface.BOLD);
            } else {
                tabTitle.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Posted from onResume so it runs after layout, when the TabLayout has a measured width.
     */
    Runnable tabWidthAdjuster = new Runnable() {
        @Override
        public void run() {
            // This holds the display width in pixels. Tabs narrower than the screen switch to
            // fixed mode (1) and stretch to full width. Otherwise the tabs stay scrollable (0)
            // with a left padding of width/7, for example 1080 / 7 = 154 px.
            int screenDensity = CustomerMainFragment.this.context.getResources().getDisplayMetrics().widthPixels;
            if (tabLayout.getWidth() < screenDensity) {
                tabLayout.setTabMode(1);
                ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                tabLayout.setLayoutParams(layoutParams);
            } else {
                tabLayout.setPadding(screenDensity / 7, 0, 0, 0);
                tabLayout.setTabMode(0);
            }
        }
    };

    private void setupViewPager() {

        viewPager = view.findViewById(R.id.viewpager);
        // Each call builds a new adapter and new page fragments, so a reload replaces every page.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        Bundle args = new Bundle();

        // The check-in page comes first only when a planned visit id was given and the visit is
        // found in the store.
        if (hasPlannedVisit() && loadPlannedVisit() != null) {
            args.putLong("plannedVisitId", plannedVisit.getRowId());
            args.putLong("accomplishedId", plannedVisit.getAccomplishedId());
            args.putLong("id", plannedVisit.getRowId());
            CheckinFragment checkin = new CheckinFragment();
            CheckinFragment.readArguments(args);
            pagerAdapter.addFragment(checkin, getString(R.string.make_checkin));
        }
        // The same Bundle goes to every page, so pages read after this point also see the customer
        // id, the adapter flag and whether a planned visit exists.
        args.putLong("customerId", customerId);
        args.putBoolean("isFromAdapter", isFromAdapter);
        args.putBoolean("isPlannedVisit", plannedVisit != null);
        CustomerFragment customer = new CustomerFragment();
        customer.readArguments(args);
        pagerAdapter.addFragment(customer, getString(R.string.customer));
        // For example, a planned visit with tasks and a plan gives Check-in, Customer, Plan,
        // History, Tasks. With neither, only Customer and History are shown.
        if (hasPlan()) {
            CustomerPlanFragment plan = new CustomerPlanFragment();
            pagerAdapter.addFragment(plan, getString(R.string.plan));
        }
        CustomerHistoryFragment history = new CustomerHistoryFragment();
        pagerAdapter.addFragment(history, getString(R.string.history));
        if (hasPlannedVisit() && loadPlannedVisit() != null) {
            // The tasks page is added last, and only when the planned visit has at least one
            // planned task.
            long plannedTasksCount = taskRepository.countPlannedTasks(plannedVisit.getRowId());
            if (plannedTasksCount > 0) {
                args.putLong("plannedVisitId", plannedVisit.getRowId());
                TasksFragment tasks = new TasksFragment();
                tasks.readArguments(args);
                pagerAdapter.addFragment(tasks, getString(R.string.tasks));
            }
        }
        viewPager.setAdapter(pagerAdapter);
    }

    class ViewPagerAdapter
            extends FragmentPagerAdapter {
        private final List<Fragment>
                fragments = new ArrayList<>();
        private final List<String>
                titles = new ArrayList<>();

        public ViewPagerAdapter(androidx.fragment.app.FragmentManager manager) {
            super(manager);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Pages rebuilt after a sync reload get new ids, so the pager adds them instead of taking
         * back the old pages kept under the same tags.
         */
        @Override
        public long getItemId(int position) {
            // Shifting by 8 leaves 256 positions per reload. For example, page 2 has id 2 before
            // any reload and 256 + 2 = 258 after one.
            return ((long) reloads << 8) + position;
        }

        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * The extra-field scan runs once there is a customer, until planChecked is reset. The result
     * then depends only on the accumulated planText.
     */
    private boolean hasPlan() {
        boolean hasPlans = false;
        if (!planChecked && loadCustomer(false) != null) {
            // Extra fields are fetched under both "plan" and "plano". collectPlanText accepts
            // either title for both lists.
            List<CustomerInfo.ScreenLabel> planExtraFields = loadCustomer(false).getExtraFields(context, "plan");
            List<CustomerInfo.ScreenLabel> planoExtraFields = loadCustomer(false).getExtraFields(context, "plano");
            if (planExtraFields != null && planExtraFields.size() > 0) {
                collectPlanText(planExtraFields, "plan", "plano");
            }
            if (planoExtraFields != null && planoExtraFields.size() > 0) {
                collectPlanText(planoExtraFields, "plano", "plan");
            }
            planChecked = true;
        }
        try {
            // Trimming makes whitespace-only text count as no plan.
            hasPlans = !TextUtils.isEmpty(this.planText.trim());
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error to check customer has a plan!");
        }

        return hasPlans;
    }

    private void collectPlanText(List<CustomerInfo.ScreenLabel> customerExtraFields, String fieldName, String secondFieldName) {
        // Scans screen labels whose title matches either name, ignoring case, then every label and
        // field below them. Non-empty values of "text" or "string" fields are appended with no
        // separator, so "A" and "B" give "AB".
        if (customerExtraFields != null && customerExtraFields.size() > 0) {
            for (CustomerInfo.ScreenLabel extraField : customerExtraFields) {
                String fieldTitle = extraField.getTitle();
                if (!TextUtils.isEmpty(fieldTitle)) {
                    if (fieldTitle.equalsIgnoreCase(fieldName) || fieldTitle.equalsIgnoreCase(secondFieldName)) {
                        List<CustomerInfo.Label> labels = extraField.getLabels();
                        for (CustomerInfo.Label label : labels) {
                            List<CustomerInfo.ExtraField> fields = label.getFields();
                            for (CustomerInfo.ExtraField field : fields) {
                                String fieldType = field.getType();
                                if (!TextUtils.isEmpty(fieldType) && (fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("string"))) {
                                    if (!TextUtils.isEmpty(field.getValue())) {
                                        planText += field.getValue();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final Company2 getAccount() {
        return account;
    }

    public final PanelAccess getAccountSettings() {
        return accountSettings;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The pager and tabs are built only on the first pass after the view is created. Later
        // passes only run the optional sync.
        if (!tabsInitialized) {
            tabsInitialized = true;
            setupViewPager();
            tabLayout = view.findViewById(R.id.customerTabs);
            // Gravity 1 centres the tabs and mode 0 starts them scrollable, until tabWidthAdjuster
            // chooses the final mode.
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
            tabLayout.post(tabWidthAdjuster);
            // The listener fires only on later selections, so the first tab is bolded here.
            highlightTab(0);
        }
        if (syncCustomer) {
            // The sync is keyed by the account id from the panel settings and the static
            // customerId. Its result comes back through messageHandler.
            syncManager.syncByForeignId(this.accountSettings.getAccountId(), customerId, this.messageHandler);
        }
    }

    private Handler
            messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message == null) {
                return;
            }
            // Only message code 49 reloads the customer and rebuilds the pages, and only while the
            // screen has its view; a screen the user has left syncs again when it resumes. The
            // plan check is reset so the plan tab reflects the reloaded data.
            if (message.what == 49 && getView() != null) {
                loadCustomer(true);
                planChecked = false;
                reloads++;
                setupViewPager();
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

    public static void loadArguments(Bundle bundle) {
        // Values are copied into the static fields with -1 or false as defaults. The bundle is
        // then cleared, so its values are read only once.
        accountId = bundle.getLong("accountId", -1L);
        customerId = bundle.getLong("customerId", -1L);
        isFromAdapter = bundle.getBoolean("isFromAdapter", false);
        plannedVisitId = bundle.getLong("plannedVisitId", -1L);
        syncCustomer = bundle.getBoolean("syncCustomer", false);
        bundle.clear();
    }

    private static boolean hasPlannedVisit() {
        // Any id of 0 or more counts as a planned visit. The default -1 means none was given.
        return plannedVisitId >= 0L;
    }

    private Visit loadPlannedVisit() {
        // The visit is cached once found, and a failed lookup is retried on the next call. If no
        // customer id was given, the visit's customer foreign id fills it in.
        if (plannedVisit == null) {
            plannedVisit = PlannedVisitStoreFactory.create(context).getById(plannedVisitId);
            if (plannedVisit != null && customerId < 0L) {
                customerId = plannedVisit.getCustomerForeignId();
            }
        }
        return plannedVisit;
    }

    public final CustomerInfo getCustomer() {
        return loadCustomer(false);
    }

    public final CustomerInfo loadCustomer(boolean forceLoad) {
        // The customer is cached unless forceLoad is set. A given planned visit takes precedence
        // and supplies the customer foreign id. If that visit is not found, the customer stays as
        // it was.
        if (customer == null || forceLoad) {
            if (hasPlannedVisit()) {
                Visit plan = loadPlannedVisit();
                if (plan != null) {
                    long customerForeignId = plan.getCustomerForeignId();
                    customer = syncManager.getByForeignId(customerForeignId);
                }
            } else {
                if (!isFromAdapter) {
                    customer = syncManager.getByForeignId(customerId);
                } else {
                    // When the fragment was opened from an adapter, customerId is looked up as a
                    // row id.
                    customer = syncManager.getById(customerId);
                }
            }
        }
        return customer;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on to every page in the pager, whichever of them started the
        // request.
        if (pagerAdapter != null && viewPager != null) {
            int pagerCount = pagerAdapter.getCount();
            for (int c = 0; c < pagerCount; c++) {
                BaseFragment baseFragment = (BaseFragment) pagerAdapter.getItem(c);
                if (baseFragment != null) {
                    baseFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

}
