package com.renriro.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PlannedVisitsAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.touch.DragStartListener;
import com.renriro.touch.ItemTouchCallback;
import com.renriro.ui.activities.MainActivity;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.engine.FlagHolder;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Plans the order of today's visits: the pending visits of the selected company are listed in
 * start order and dragged by their handle into the order the user means to visit them.
 * <p>
 * Saving keeps the day's time slots and hands them out in the new order: the earliest start goes to
 * the first visit, the next one to the second, and so on, each visit keeping its own duration.
 * Every visit whose start changed is posted to the server as a rescheduled plan; the answers come
 * back as {@link FlagHolder} events, and the list is read again once all have answered.
 * <p>
 * Only visits still pending ("p"), known to the server and with a stored customer take part.
 */
public class VisitsPlanFragment extends BaseFragment implements DragStartListener {

    private static final String TAG = "VisitsPlanFragment";

    /**
     * Posts that never report back stop being waited for after this long.
     */
    private static final long SAVE_TIMEOUT_MS = 60000;

    /**
     * A planned visit with its customer, as the reorderable list shows it.
     */
    public static final class PlVisit {
        private final Visit visit;
        private final CustomerInfo customer;

        PlVisit(final Visit visit, final CustomerInfo customer) {
            this.visit = visit;
            this.customer = customer;
        }

        public CustomerInfo getCustomer() {
            return customer;
        }

        Visit getVisit() {
            return visit;
        }
    }

    private Context context;
    private MainActivity mainActivity;
    private View rootView;

    private RecyclerView visitsList;
    private LinearLayout noVisitsLayout;
    private ProgressBar progressBar;
    private Button saveButton;

    private PlannedVisitStore visitStore;
    private PanelAccess appUser;
    private Company2 company;

    /**
     * Shared with the adapter, which reorders it as rows are dragged.
     */
    private final List<PlVisit> plannedVisits = new ArrayList<>();
    private ItemTouchHelper touchHelper;

    private boolean saving = false;
    private int pendingAnswers;
    private int failedAnswers;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private final Runnable saveTimeout = new Runnable() {
        @Override
        public void run() {
            if (saving) {
                Logger.error(TAG, pendingAnswers + " plan posts did not answer");
                failedAnswers += pendingAnswers;
                pendingAnswers = 0;
                finishSaving();
            }
        }
    };

    private final MainActivity.CompanyChangeListener companyListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 newCompany, PanelAccess newAppUser) {
            if (saving) {
                return;
            }
            company = newCompany;
            appUser = newAppUser;
            loadVisits();
        }
    };

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveOrder();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.visits_plan_fragment, container, false);
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        visitStore = PlannedVisitStoreFactory.create(context);

        visitsList = rootView.findViewById(R.id.rvPlannedVisits);
        noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
        progressBar = rootView.findViewById(R.id.pgbListLayout);
        saveButton = rootView.findViewById(R.id.btnSaveOrder);

        visitsList.setLayoutManager(new LinearLayoutManager(context));
        saveButton.setOnClickListener(saveClickListener);

        appUser = mainActivity.getCurrentAppUser();
        company = mainActivity.getCurrentCompany();
        mainActivity.registerCompanyListener(getClass().getSimpleName(), companyListener);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadVisits();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection may not have been known when the view was built; an order being
        // arranged is otherwise kept.
        if (!saving && (appUser == null || company == null)) {
            appUser = mainActivity.getCurrentAppUser();
            company = mainActivity.getCurrentCompany();
            loadVisits();
        }
    }

    @Override
    public void onDestroy() {
        timeoutHandler.removeCallbacks(saveTimeout);
        saving = false;
        if (mainActivity != null) {
            mainActivity.registerCompanyListener(getClass().getSimpleName(), null);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        rootView = null;
        super.onDestroy();
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (!saving && touchHelper != null) {
            touchHelper.startDrag(viewHolder);
        }
    }

    /**
     * One answer per posted visit: 1 is saved, anything else failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FlagHolder event) {
        if (event == null || !saving || pendingAnswers <= 0) {
            return;
        }
        pendingAnswers--;
        if (event.getFlag() != 1) {
            failedAnswers++;
        }
        if (pendingAnswers == 0) {
            finishSaving();
        }
    }

    /**
     * Reads today's pending visits, in start order, into a new list and adapter.
     */
    private void loadVisits() {
        if (rootView == null) {
            return;
        }
        plannedVisits.clear();

        if (company != null) {
            Calendar today = Calendar.getInstance();
            List<VisitDetails> visits = visitStore.getSummaryByTime(CommonUtils.getStartOfDaySeconds(today),
                    CommonUtils.getEndOfDaySeconds(today), company.getCompanyForeignId());
            if (visits != null) {
                for (VisitDetails details : visits) {
                    Visit visit = details.getVisit();
                    CustomerInfo customer = details.getCustomer();
                    if (visit != null && customer != null && "p".equalsIgnoreCase(visit.getPStatus())
                            && visit.getPlannedVisitForeignId() >= 0) {
                        plannedVisits.add(new PlVisit(visit, customer));
                    }
                }
            }
        }

        // No travel durations are known, so the rows show none.
        PlannedVisitsAdapter adapter = new PlannedVisitsAdapter(context, this, plannedVisits,
                new HashMap<Long, String>());
        visitsList.setAdapter(adapter);
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        touchHelper.attachToRecyclerView(visitsList);

        boolean empty = plannedVisits.isEmpty();
        visitsList.setVisibility(empty ? View.GONE : View.VISIBLE);
        noVisitsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        // One visit has no order to change.
        saveButton.setVisibility(plannedVisits.size() > 1 ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    /**
     * Hands the day's start times out in the new order and posts the visits whose start changed.
     */
    private void saveOrder() {
        if (saving || appUser == null) {
            return;
        }

        List<Integer> slots = new ArrayList<>();
        for (PlVisit planned : plannedVisits) {
            slots.add(planned.getVisit().getStartTime(false));
        }
        Collections.sort(slots);

        final List<Visit> changed = new ArrayList<>();
        for (int i = 0; i < plannedVisits.size(); i++) {
            Visit visit = plannedVisits.get(i).getVisit();
            int newStart = slots.get(i);
            if (visit.getStartTime(false) != newStart) {
                visit.setStartTime(newStart);
                visit.setEndTime(newStart + visit.getDuration());
                changed.add(visit);
            }
        }

        if (changed.isEmpty()) {
            Toast.makeText(context, R.string.planning_order_unchanged, Toast.LENGTH_SHORT).show();
            return;
        }

        saving = true;
        pendingAnswers = changed.size();
        failedAnswers = 0;
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
        timeoutHandler.postDelayed(saveTimeout, SAVE_TIMEOUT_MS);

        final PanelAccess user = appUser;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sent with their planned visit ids, so the server updates the existing plans.
                for (Visit visit : changed) {
                    visitStore.syncVisit(true, user, visit);
                }
            }
        }, TAG).start();
    }

    private void finishSaving() {
        saving = false;
        timeoutHandler.removeCallbacks(saveTimeout);
        if (rootView == null) {
            return;
        }
        Toast.makeText(context, failedAnswers == 0 ? R.string.planning_order_saved : R.string.planning_order_failed,
                Toast.LENGTH_LONG).show();
        // The saved plans were stored by the sync; failed ones are read back with their old start.
        loadVisits();
    }
}
