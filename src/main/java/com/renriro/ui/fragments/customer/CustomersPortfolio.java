package com.renriro.ui.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.renriro.adapters.CustomerPortfolioAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.thirdparty.FastScrollRecyclerView.FastScrollRecyclerView;
import com.renriro.thirdparty.FastScrollRecyclerView.SectionDecoration;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.PortfolioFilterDialog;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The customer portfolio (drawer 10005, deep link "portfolio"): the current app user's customers
 * by name, with letter sections and a fast-scroll index, a search, PortfolioFilterDialog filters
 * (stage, type, city, distance) and a sync with the server. A tapped row opens the customer (or
 * patient) screen through CustomerPortfolioAdapter. Hosted by MainActivity only.
 */
public class CustomersPortfolio extends BaseFragment {

    private static final String TAG = "CustomersPortfolio";
    private static final int MENU_SEARCH = 1;
    private static final int MENU_FILTER = 2;
    private static final int MENU_SYNC = 3;

    private Context context;
    private MainActivity mainActivity;
    private View rootView;
    private FastScrollRecyclerView customersList;
    private CustomerPortfolioAdapter adapter;
    private CustomerStore customerStore;
    private PanelAccess appUser;
    private Toast toast;

    private boolean syncing = false;
    /**
     * Set once an empty portfolio started a sync, so an empty answer does not sync again.
     */
    private boolean syncRequested = false;

    // Search and filters, kept across list reloads
    private String query = "";
    private String filterStage = null;
    private String filterType = null;
    private String filterCity = null;
    private Float filterDistance = null;
    private Reading2 deviceRecord = null;

    public CustomersPortfolio() {
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        customerStore = CustomerStoreFactory.create(context);

        rootView = inflater.inflate(R.layout.customers_portfolio, container, false);
        customersList = rootView.findViewById(R.id.rvPortfolio);
        customersList.setLayoutManager(new LinearLayoutManager(context));
        customersList.addItemDecoration(new SectionDecoration(context));

        mainActivity.registerCompanyListener(getClass().getSimpleName(), companyListener);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshCustomers();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        SearchView searchView = new SearchView(context);
        searchView.setQueryHint(getString(R.string.portfolio_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text == null ? "" : text;
                applyFilters();
                return false;
            }
        });
        MenuItem searchItem = menu.add(Menu.NONE, MENU_SEARCH, 0, R.string.portfolio_search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // A rebuilt menu shows the search that is still applied.
        if (!TextUtils.isEmpty(query)) {
            String current = query;
            searchItem.expandActionView();
            searchView.setQuery(current, false);
        }
        menu.add(Menu.NONE, MENU_FILTER, 1, R.string.portfolio_filter)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_SYNC, 2, R.string.portfolio_sync)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FILTER) {
            showFilterDialog();
            return true;
        }
        if (item.getItemId() == MENU_SYNC) {
            if (syncing) {
                showToast(getString(R.string.portfolio_syncing));
            } else {
                syncCustomers();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the customers again from the store. An empty portfolio syncs once, then shows the
     * empty message.
     */
    private void refreshCustomers() {
        appUser = mainActivity.getCurrentAppUser();
        if (appUser == null) {
            showState(false, true);
            return;
        }

        List<CustomerInfo> customers = customerStore.listByAccount(appUser.getAccountId(), true);
        if (customers.isEmpty() && !syncRequested && !syncing) {
            syncRequested = true;
            syncCustomers();
            return;
        }

        // Sections need the whole list in name order, whatever the letter case.
        Collections.sort(customers, new Comparator<CustomerInfo>() {
            @Override
            public int compare(CustomerInfo lhs, CustomerInfo rhs) {
                return String.CASE_INSENSITIVE_ORDER.compare(nameOf(lhs), nameOf(rhs));
            }
        });
        HashMap<String, Integer> sections = new HashMap<>();
        for (int i = 0; i < customers.size(); i++) {
            String section = sectionOf(nameOf(customers.get(i)));
            if (!sections.containsKey(section)) {
                sections.put(section, i);
            }
        }

        adapter = new CustomerPortfolioAdapter(mainActivity, customers, sections);
        customersList.setAdapter(adapter);
        customersList.refreshSections();
        applyFilters();
        showState(syncing, customers.isEmpty());
    }

    /**
     * Hands the search and filters to the adapter and filters again. The letter index only fits
     * the full list, so it is hidden while anything narrows it.
     */
    private void applyFilters() {
        if (adapter == null) {
            return;
        }
        // The adapter's three slots are matched against the customer's stage, type and city, in
        // that order (its rows show the first two as the stage and type line).
        adapter.setFilterCity(filterStage);
        adapter.setFilterState(filterType);
        adapter.setFilterRegion(filterCity);
        adapter.setMaxDistance(filterDistance);
        adapter.setLocationProvider(deviceRecord);

        boolean narrowed = !TextUtils.isEmpty(query) || !TextUtils.isEmpty(filterStage) || !TextUtils.isEmpty(filterType)
                || !TextUtils.isEmpty(filterCity) || (filterDistance != null && filterDistance >= 1f);
        customersList.setFastScrollEnabled(!narrowed);
        customersList.refreshSections();
        adapter.getFilter().filter(query);
    }

    private void showFilterDialog() {
        if (appUser == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong("accountId", appUser.getAccountId());
        args.putString("phase", filterStage);
        args.putString("type", filterType);
        args.putString("city", filterCity);
        args.putFloat("distance", filterDistance == null ? -1f : filterDistance);

        PortfolioFilterDialog dialog = new PortfolioFilterDialog();
        dialog.setArguments(args);
        dialog.setFilterListener(new PortfolioFilterDialog.PortfolioFilterListener() {
            @Override
            public void onFilterApply(String phaseSelected, String typeSelected, String citySelected,
                                      Float distanceSelected, Reading2 record) {
                filterStage = phaseSelected;
                filterType = typeSelected;
                filterCity = citySelected;
                filterDistance = distanceSelected;
                deviceRecord = record;
                applyFilters();
            }
        });
        dialog.show(getParentFragmentManager(), PortfolioFilterDialog.class.getSimpleName());
    }

    /**
     * Pulls the app user's customers from the server off the main thread; syncHandler gets the
     * outcome.
     */
    private void syncCustomers() {
        if (appUser == null) {
            return;
        }
        syncing = true;
        showState(true, false);
        final long accountId = appUser.getAccountId();
        final long appUserId = appUser.getAppUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                customerStore.syncAllCustomers(accountId, appUserId, syncHandler);
            }
        }).start();
    }

    private final Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 49 synced, 50 no customers on the server, 51 and 52 failed.
            syncing = false;
            if (!isAdded()) {
                return;
            }
            if (msg.what == 49) {
                showToast(getString(R.string.portfolio_updated));
            } else if (msg.what == 50) {
                showToast(getString(R.string.portfolio_no_data));
            } else {
                Logger.error(TAG, "Customer sync failed: " + msg.what);
                showToast(getString(R.string.portfolio_sync_error));
            }
            refreshCustomers();
        }
    };

    private final MainActivity.CompanyChangeListener companyListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 company, PanelAccess newAppUser) {
            syncRequested = false;
            if (isResumed()) {
                refreshCustomers();
            }
        }
    };

    private void showState(boolean loading, boolean empty) {
        rootView.findViewById(R.id.pgbPortfolio).setVisibility(loading ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tvPortfolioEmpty).setVisibility(!loading && empty ? View.VISIBLE : View.GONE);
        customersList.setVisibility(!loading && !empty ? View.VISIBLE : View.GONE);
    }

    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private static String nameOf(CustomerInfo customer) {
        return customer.getName() == null ? "" : customer.getName();
    }

    /**
     * The upper-case first letter of the name; a leading digit goes under "#".
     */
    private static String sectionOf(String name) {
        if (name.isEmpty()) {
            return "#";
        }
        String first = name.substring(0, 1).toUpperCase();
        return Character.isDigit(first.charAt(0)) ? "#" : first;
    }
}
