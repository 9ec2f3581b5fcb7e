/*
 * Lists the unfinished visits of the company currently selected in MainActivity for the day on
 * which the view was created. onCreateView takes the current app user and company from
 * MainActivity, builds the adapter with their ids, registers a change listener under the class's
 * simple name and loads the list. refreshVisits asks the planned-visit store for that day's
 * summary and switches between the recycler view and the empty layout. The list is reloaded on
 * resume, when the fragment is shown again and when the listener reports a different company or
 * app user.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PlannedVisitsAdapter2;
import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UnfinishedVisitsFragment extends BaseFragment {

    private Context context;
    private View rootView;

    private RecyclerView recyclerView;
    private LinearLayout noVisitsLayout;
    private ProgressBar progressBar;
    private FrameLayout listLayoutFrame;

    private PlannedVisitsAdapter2 adapter;
    private PlannedVisitStore visitRepository;

    private MainActivity mainActivity;

    private PanelAccess selectedItem;
    private Company2 selectedUnit;
    private Calendar selectedDate;

    /**
     * Skips the reload when both the company id and the app user id match the current ones; it
     * dereferences selectedUnit and selectedItem, which are set before the listener is registered.
     */
    private MainActivity.CompanyChangeListener visitListener = new MainActivity.CompanyChangeListener() {
        @Override
        public final void onCompanyChanged(Company2 company, PanelAccess userType) {
            if (selectedUnit.getId() == company.getId() && selectedItem.getAppUserId() == userType.getAppUserId()) {
                return;
            }

            selectedUnit = company;
            selectedItem = userType;
            refreshVisits();
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstance) {
        rootView = inflate.inflate(R.layout.unfinished_visits_fragment, container, false);
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        visitRepository = PlannedVisitStoreFactory.create(context);

        noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
        recyclerView = rootView.findViewById(R.id.rvUnfinishedVisits);
        progressBar = rootView.findViewById(R.id.pgbListLayout);
        listLayoutFrame = rootView.findViewById(R.id.flListLayout);

        // Both selections must be non-null here, since the adapter is built from their ids just
        // below.
        selectedItem = mainActivity.getCurrentAppUser();
        selectedUnit = mainActivity.getCurrentCompany();

        progressBar.getIndeterminateDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

        // The adapter receives the account, company and app user ids only here; later selection
        // changes reach it only through setVisits.
        adapter = new PlannedVisitsAdapter2((MainActivity) getActivity(), selectedUnit.getAccountId(), selectedUnit.getId(), selectedItem.getAppUserId());

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        ImageView ivFilterIcon = rootView.findViewById(R.id.ivUnfinishedIcon);
        ivFilterIcon.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_event_busy)
                .colorRes(R.color.primary)
                .sizeDp(55)
                .paddingDp(15));

        // The day is fixed when the view is created, and later refreshes keep querying this same
        // day.
        selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(System.currentTimeMillis());
        // The listener is registered under the simple class name, after the selections and adapter
        // it uses are in place.
        mainActivity.registerCompanyListener(getClass().getSimpleName(), visitListener);
        refreshVisits();

        return rootView;
    }

    // Loads today's unfinished visits of the selected company; returns false when there are none
    private boolean refreshVisits() {
        // Returns true without touching the views when no day or no valid company is selected, so
        // true does not mean visits were shown.
        if (selectedDate == null) {
            return true;
        }

        if (selectedUnit == null || selectedUnit.getId() < 0) {
            return true;
        }

        // Hides the list, the empty layout and the list frame first; only one of the first two is
        // made visible again below.
        hideViews(false);

        // The store is queried with the int time returned for the start of selectedDate's day and
        // the company's foreign id, not its local id.
        int selectedTime = CommonUtils.getStartOfDaySeconds(selectedDate);

        List<VisitDetails> unfinished = visitRepository.getSummaryForCompany(selectedTime, selectedUnit.getCompanyForeignId());

        // A null result is handled like an empty one: the adapter gets an empty list and the empty
        // layout is shown.
        if (unfinished != null && unfinished.size() > 0) {
            adapter.setVisits(unfinished);
            adapter.notifyDataSetChanged();
            noVisitsLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            return true;
        } else {
            adapter.setVisits(new ArrayList<VisitDetails>());
            adapter.notifyDataSetChanged();
            noVisitsLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            return false;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-read on every resume, so the list follows the selection made in MainActivity while
        // this fragment was paused.
        selectedUnit = mainActivity.getCurrentCompany();
        selectedItem = mainActivity.getCurrentAppUser();
        refreshVisits();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            refreshVisits();
        }
    }

    private void hideViews(boolean isLoading) {
        if (noVisitsLayout != null) {
            noVisitsLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (listLayoutFrame != null) {
            listLayoutFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null, so this fragment builds no state for BaseFragment.
     */
    @Override
    protected final Bundle buildState() {
        return null;
    }
}
