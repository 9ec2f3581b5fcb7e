package com.renriro.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PlannedVisitsAdapter2;
import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Today's planned visits of the selected company, with each visit's actions (check in, check out,
 * details, reschedule, cancel). Page 1 of MainFragment.
 * <p>
 * The list is read from the device on every resume. When the device has no visits for today, the
 * day is synced from the server once per view, and the list is read again when the sync ends.
 */
public class PlannedVisitsFragment extends BaseFragment {

    private Context context;
    private MainActivity mainActivity;
    private View rootView;

    private RecyclerView visitsList;
    private LinearLayout noVisitsLayout;
    private ProgressBar progressBar;
    private TextView dateTitle;

    private PlannedVisitsAdapter2 adapter;
    /**
     * The company and app user the adapter was built for.
     */
    private long adapterCompanyId = -1;
    private long adapterAppUserId = -1;
    private PlannedVisitStore visitStore;

    private PanelAccess appUser;
    private Company2 company;

    private boolean syncRequested = false;
    private boolean syncing = false;

    private final MainActivity.CompanyChangeListener companyListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 newCompany, PanelAccess newAppUser) {
            company = newCompany;
            appUser = newAppUser;
            // The adapter's holders carry the ids, so a new company needs a new adapter, and its
            // day may need a sync of its own.
            buildAdapter();
            syncRequested = false;
            refreshVisits();
        }
    };

    /**
     * Every message ends the sync; the list is then read again from the device.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            syncing = false;
            if (rootView != null) {
                loadVisits();
            }
        }
    };

    public static PlannedVisitsFragment newInstance() {
        return new PlannedVisitsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.planned_visits_fragment, container, false);
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        visitStore = PlannedVisitStoreFactory.create(context);

        visitsList = rootView.findViewById(R.id.rvPlannedVisits);
        noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
        progressBar = rootView.findViewById(R.id.pgbListLayout);
        dateTitle = rootView.findViewById(R.id.tvDateTitle);

        visitsList.setLayoutManager(new LinearLayoutManager(context));

        appUser = mainActivity.getCurrentAppUser();
        company = mainActivity.getCurrentCompany();
        buildAdapter();

        mainActivity.registerCompanyListener(getClass().getSimpleName(), companyListener);
        syncRequested = false;

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter reloads the company options it shows when they change.
        if (adapter != null && !EventBus.getDefault().isRegistered(adapter)) {
            EventBus.getDefault().register(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && EventBus.getDefault().isRegistered(adapter)) {
            EventBus.getDefault().unregister(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appUser = mainActivity.getCurrentAppUser();
        company = mainActivity.getCurrentCompany();
        // The selection may have been unknown, or changed, when the adapter was built.
        long appUserId = appUser != null ? appUser.getAppUserId() : -1;
        long companyId = company != null ? company.getCompanyForeignId() : -1;
        if (appUserId != adapterAppUserId || companyId != adapterCompanyId) {
            buildAdapter();
            syncRequested = false;
        }
        refreshVisits();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshVisits();
        }
    }

    @Override
    public void onDestroy() {
        if (mainActivity != null) {
            mainActivity.registerCompanyListener(getClass().getSimpleName(), null);
        }
        if (adapter != null && EventBus.getDefault().isRegistered(adapter)) {
            EventBus.getDefault().unregister(adapter);
        }
        rootView = null;
        super.onDestroy();
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    /**
     * The holders take the account, company and app user ids, in the adapter's argument order.
     */
    private void buildAdapter() {
        // A replaced adapter hands its event registration over to the new one.
        boolean registered = adapter != null && EventBus.getDefault().isRegistered(adapter);
        if (registered) {
            EventBus.getDefault().unregister(adapter);
        }
        long accountId = appUser != null ? appUser.getAccountId() : -1;
        adapterAppUserId = appUser != null ? appUser.getAppUserId() : -1;
        adapterCompanyId = company != null ? company.getCompanyForeignId() : -1;
        adapter = new PlannedVisitsAdapter2(mainActivity, accountId, adapterCompanyId, adapterAppUserId);
        visitsList.setAdapter(adapter);
        if (registered) {
            EventBus.getDefault().register(adapter);
        }
    }

    /**
     * Reads today's visits and starts the one sync of this view when there are none.
     */
    private void refreshVisits() {
        if (rootView == null) {
            return;
        }
        if (!loadVisits() && !syncRequested && !syncing && company != null) {
            syncRequested = true;
            syncing = true;
            progressBar.setVisibility(View.VISIBLE);
            final Calendar today = Calendar.getInstance();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    visitStore.syncDay(true, today, syncHandler);
                }
            }).start();
        }
    }

    /**
     * @return false when there are no visits for today
     */
    private boolean loadVisits() {
        final Calendar today = Calendar.getInstance();
        dateTitle.setText(android.text.format.DateFormat.getLongDateFormat(context).format(today.getTime()));
        progressBar.setVisibility(syncing ? View.VISIBLE : View.GONE);

        List<VisitDetails> visits = null;
        if (company != null) {
            visits = visitStore.getSummaryByTime(CommonUtils.getStartOfDaySeconds(today),
                    CommonUtils.getEndOfDaySeconds(today), company.getCompanyForeignId());
        }

        // The day may have changed since the adapter was built.
        adapter.refreshTimeWindow();
        if (visits == null || visits.isEmpty()) {
            adapter.setVisits(new ArrayList<VisitDetails>());
            adapter.notifyDataSetChanged();
            visitsList.setVisibility(View.GONE);
            noVisitsLayout.setVisibility(syncing ? View.GONE : View.VISIBLE);
            return false;
        }

        adapter.setVisits(visits);
        adapter.notifyDataSetChanged();
        visitsList.setVisibility(View.VISIBLE);
        noVisitsLayout.setVisibility(View.GONE);
        return true;
    }
}
