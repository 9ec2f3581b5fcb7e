/*
 * Lists unrealized planned visits of the company selected in MainActivity, either for one chosen
 * day or for every day when no day is chosen. selectedDate starts as null, so the first load
 * covers all days; the date picker listener sets a day and the show-all menu item clears it, each
 * followed by refreshVisits. refreshVisits picks the day-range or the whole-company cursor from
 * the store, copies each row into a VisitDetails, hands the list to the adapter and updates the
 * title to match. Company or app user changes arrive through the registered listener and on
 * resume, and both trigger a reload.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.PlannedVisitAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.dialogs.DatePickerDialogFragment;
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

public class UnrealizedVisitsFragment extends BaseFragment {

    private Context context;

    private View rootView;

    private TextView titleView;

    private ProgressBar progressBar;
    private FrameLayout listLayoutFrame;
    private RecyclerView recyclerView;
    private LinearLayout noVisitsLayout;
    private PlannedVisitAdapter adapter;
    private PlannedVisitStore visitRepository;

    private DatePickerDialogFragment datePicker;

    private MainActivity mainActivity;

    private PanelAccess selectedItem;
    private Company2 selectedUnit;

    /**
     * Null means no day filter: the list covers every date and the title carries no date suffix.
     */
    private Calendar selectedDate;

    /**
     * Ignores events naming the company id and app user id already selected; any other change
     * replaces both and reloads with the current day filter kept.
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

    private DatePickerDialogFragment.OnDateSelected dateListener = new DatePickerDialogFragment.OnDateSelected() {
        @Override
        public final void onDateSelected(Calendar selectedDate) {
            // The Calendar from the picker is stored as given and stays the filter until show-all
            // clears it or another day is picked.
            UnrealizedVisitsFragment.this.selectedDate = selectedDate;
            refreshVisits();
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.unrealized_visits_fragment, container, false);
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        visitRepository = PlannedVisitStoreFactory.create(context);

        noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
        recyclerView = rootView.findViewById(R.id.rvUnrealizedVisits);
        progressBar = rootView.findViewById(R.id.pgbListLayout);
        listLayoutFrame = rootView.findViewById(R.id.flListLayout);

        progressBar.getIndeterminateDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

        adapter = new PlannedVisitAdapter((MainActivity) getActivity());
        adapter.lockActions();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Starting with no date means the first refresh below lists all unrealized visits.
        selectedDate = null;
        selectedItem = mainActivity.getCurrentAppUser();
        selectedUnit = mainActivity.getCurrentCompany();
        mainActivity.registerCompanyListener(getClass().getSimpleName(), visitListener);

        titleView = rootView.findViewById(R.id.tvTitle);
        datePicker = new DatePickerDialogFragment();

        // The date picker opens on today's date
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Bundle args = new Bundle();
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        // The month is passed as Calendar.MONTH, which counts from 0 for January.
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("year", calendar.get(Calendar.YEAR));
        datePicker.setArguments(args);

        datePicker.setOnDateSelectedListener(dateListener);
        refreshVisits();

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The options menu is enabled only once the fragment is attached.
        if (isAdded()) {
            setHasOptionsMenu(true);
        }
        selectedUnit = mainActivity.getCurrentCompany();
        selectedItem = mainActivity.getCurrentAppUser();
        refreshVisits();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Inside the !hidden branch the argument is always true; the menu is not switched off
            // when the fragment is hidden.
            setHasOptionsMenu(!hidden);
            refreshVisits();
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_unrealized_visits, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.openCalendar: {
                if (datePicker != null) {
                    // Shown through the child fragment manager, so the picker belongs to this
                    // fragment.
                    datePicker.show(getChildFragmentManager(), "datePicker");
                }
                break;
            }
            case R.id.shoAllVisits: {
                // Already showing all dates, so there is no reload and no toast.
                if (selectedDate == null) {
                    break;
                }

                selectedDate = null;
                refreshVisits();
                Toast.makeText(context, "Mostrando todas as visitas não realizadas", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Queries the selected day, or every day when no date is selected
    private void refreshVisits() {
        Cursor cursor = null;

        // selectedUnit must be non-null here, as neither branch checks it.
        if (selectedDate != null) {
            int startTime = CommonUtils.getStartOfDaySeconds(selectedDate);
            int endTime = CommonUtils.getEndOfDaySeconds(selectedDate);
            // The day filter spans from the start to the end of selectedDate's day, matched
            // against the company's foreign id.
            cursor = visitRepository.getCursorByTime(startTime, endTime, selectedUnit.getCompanyForeignId());
        } else {
            cursor = visitRepository.getCursorForCompany(selectedUnit.getCompanyForeignId());
        }

        List<VisitDetails> visits = new ArrayList<>();
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop adds
            // nothing; each row is copied out before the cursor is closed.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                VisitDetails visit = new VisitDetails();
                visit.loadFromCursor(cursor);
                visits.add(visit);
            }
            cursor.close();
        }
        // The adapter always receives the new list, empty or not, before the visibility switch.
        adapter.setVisits(visits);

        if (visits.size() > 0) {

            adapter.notifyDataSetChanged();
            noVisitsLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            updateTitle();
        } else {
            adapter.notifyDataSetChanged();
            noVisitsLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            updateTitle();
        }
    }

    /**
     * Shows the plain label when no day is chosen, adds the today string when the current time
     * falls inside the chosen day, and the chosen day/month/year otherwise.
     */
    private void updateTitle() {
        if (titleView == null) {
            return;
        }

        if (selectedDate == null) {
            titleView.setText(getString(R.string.unrealized_visits));
            return;
        }

        int startSelectedTime = CommonUtils.getStartOfDaySeconds(selectedDate);
        int endSelectedTime = CommonUtils.getEndOfDaySeconds(selectedDate);
        // Today is decided by whether the current time in seconds lies between the chosen day's
        // start and end, inclusive at both ends.
        int todayTime = CommonUtils.longMillisToSeconds(System.currentTimeMillis());

        if (todayTime >= startSelectedTime && todayTime<= endSelectedTime) {
            titleView.setText(getString(R.string.unrealized_visits) + " (" + getString(R.string.today) + ")");
            return;
        }

        String day = GeneralHelper.formatTwoDigits(selectedDate.get(Calendar.DAY_OF_MONTH), 2);
        // Calendar.MONTH counts from 0, so 1 is added: a MONTH value of 2 is shown as 3.
        String month = GeneralHelper.formatTwoDigits((selectedDate.get(Calendar.MONTH) + 1), 2);
        String year = GeneralHelper.formatTwoDigits(selectedDate.get(Calendar.YEAR), 2);

        titleView.setText(getString(R.string.unrealized_visits) + " (" + day + "/" + month + "/" + year + ")");
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }
}
