/*
 * Shows a signed-in account's visit history as a list, optionally narrowed to a date range, and
 * starts background syncs that refill that list. refreshList reads visits from the company store
 * for the current user, using findPage when a range is set and findByAccount otherwise, and hands
 * them to the adapter. fetchVisits starts a sync on a worker thread and sets the loading flag, the
 * static VisitViewHolder.taskInProgress flag, a rotating sync icon and a portrait lock. A
 * CountHolder event delivered on the main thread clears that state and reloads the list unless the
 * sync reported failure. The date filter dialog, the remove-filter icon and company changes in
 * MainActivity all reload the list through refreshList(true).
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.CustomerHistoryAdapter;
import com.renriro.adapters.items.ItemEntry;
import com.renriro.adapters.visits.VisitViewHolder;
import com.renriro.app.BaseFragment;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.renriro.ui.dialogs.DateRangeDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Depends on its host activity being a MainActivity, which onCreateView casts to and uses for the
 * current company, user, screen navigation and orientation.
 */
public class VisitsHistory extends BaseFragment {

    public DeviceStatisticLogger analytics;
    PanelAccess client;
    CompanyStore visitsRepository;
    private Context context;
    private ZmApplication app;
    private View rootView;
    private DateFormat dateFormat;
    private Toast toast;
    private ImageView searchFilter;
    private CardView filterDetails;
    private RecyclerView visitsList;
    private FrameLayout listLayout;
    private ProgressBar progressBar;
    private Company2 unit;
    private List<CustomerVisitInfo> visits;
    private CustomerHistoryAdapter visitsAdapter;
    private LinearLayout noVisitsLayout;
    private View noVisitsDivider;
    private LinearLayout scheduleVisitButton;
    private LinearLayout scheduledVisitsButton;
    private ImageView scheduleVisitIcon;
    private ImageView scheduledVisitsIcon;
    private TextView dateText;
    private boolean loading = false;
    private Gson gson;
    /**
     * Filter bounds in seconds; -1 means no filter, and refreshList uses the range only when both
     * values are above zero.
     */
    private int startDate = -1;
    private int endDate = -1;
    private MenuItem refreshMenuItem;
    /**
     * False while a date filter is active, which hides the refresh menu item and drops the
     * trailing list entry that refreshList otherwise appends.
     */
    private boolean showRefresh = true;
    private ImageView syncIcon;
    private boolean refreshing;
    private Animation rotateAnimation;

    /**
     * Set after the first query so that onResume and onHiddenChanged, which pass reload=false, do
     * not query again.
     */
    private boolean loaded = false;
    private FirebaseAnalytics firebaseAnalytics;
    private MainActivity mainActivity;
    private MainActivity.CompanyChangeListener selectionListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(final Company2 newUnit, final PanelAccess newUser) {
            // Reloads only when the company id or the user id differs, so a repeated notice for
            // the same selection leaves the list as it is.
            if (VisitsHistory.this.unit.getId() != newUnit.getId() || VisitsHistory.this.client.getAppUserId() != newUser.getAppUserId()) {
                VisitsHistory.this.unit = newUnit;
                VisitsHistory.this.client = newUser;

                VisitsHistory.this.refreshList(true);
            }
        }
    };
    private View.OnClickListener scheduleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            openScheduleVisit();
        }
    };
    private View.OnClickListener scheduledVisitsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VisitsHistory.this.mainActivity.openScreen(10001L);
        }
    };
    private CustomerHistoryAdapter.RetryListener adapterListener = new CustomerHistoryAdapter.RetryListener() {
        @Override
        public void onRetry() {
            // Runs the query on the list's UI thread queue and passes refresh=false, so the
            // current rows stay on screen while the sync runs. Example: if countActive returns
            // null and the time is 1000000000 seconds, endDate becomes 999999880 and startRange
            // becomes 875583880.
            refreshing = true;
            visitsList.post(new Runnable() {
                @Override
                public void run() {
                    Integer endDate = visitsRepository.countActive(client.getAppUserId());
                    if (endDate == null) {
                        endDate = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
                    }
                    endDate -= 120;
                    Integer startRange = endDate - 124416000;
                    fetchVisits(false, startRange, endDate);
                }
            });

        }
    };

    private View.OnClickListener removeFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the filter the same way a cancel from the date dialog does, then brings back
            // the refresh menu item and reloads the full list.
            startDate = -1;
            endDate = -1;
            filterDetails.setVisibility(View.GONE);
            showRefresh = true;
            mainActivity.invalidateOptionsMenu();
            refreshList(true);
        }
    };

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DateRangeDialog dialog = new DateRangeDialog();
            dialog.setListener(dateFilterListener);
            // Only a complete range is passed, so the dialog opens empty after the filter has been
            // removed.
            if (startDate > 0 && endDate > 0) {
                Bundle args = new Bundle();
                args.putInt("startDate", startDate);
                args.putInt("endDate", endDate);
                // hands the current filter range to the dialog
                dialog.setArguments(args);
            }
            dialog.show(getParentFragmentManager(), DateRangeDialog.class.getSimpleName());
        }
    };

    public DateRangeDialog.DateRangeListener dateFilterListener = new DateRangeDialog.DateRangeListener() {
        @Override
        public void onDateRangeSelected(final boolean cancel, final Integer startDate, final Integer endDate) {
            // A cancel clears any existing filter, so it works as a remove action and does not
            // just close the dialog.
            if (cancel) {
                VisitsHistory.this.startDate = -1;
                VisitsHistory.this.endDate = -1;
                showRefresh = true;
                mainActivity.invalidateOptionsMenu();
                filterDetails.setVisibility(View.GONE);
                refreshList(true);
                return;
            }
            VisitsHistory.this.startDate = startDate;
            VisitsHistory.this.endDate = endDate;
            // If either bound is zero or below, the values are stored but the card, the menu and
            // the list stay as they were.
            if (VisitsHistory.this.startDate > 0 && VisitsHistory.this.endDate > 0) {
                // The bounds are in seconds and Date needs milliseconds. For example, 1000 seconds
                // becomes 1000000 ms.
                Date startDateObj = new Date(CommonUtils.secondsToMillis(VisitsHistory.this.startDate));
                Date endDateObj = new Date(CommonUtils.secondsToMillis(VisitsHistory.this.endDate));

                filterDetails.setVisibility(View.VISIBLE);
                dateText.setText(dateFormat.format(startDateObj) + " - " + dateFormat.format(endDateObj));
                showRefresh = false;
                mainActivity.invalidateOptionsMenu();
                refreshList(true);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // If a view from an earlier call is still attached, it is detached from its old parent
        // before a new one is inflated.
        if (rootView != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_visit_history, container, false);
        } catch (final InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }

        this.context = getActivity();
        this.mainActivity = (MainActivity) getActivity();

        this.app = (ZmApplication) this.context.getApplicationContext();
        this.visits = new ArrayList<CustomerVisitInfo>();
        visitsRepository = CompanyStoreFactory.create(this.context);
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(this.context);
        gson = new GsonBuilder().create();


        // The adapter below takes these ids as they are when the view is created. Later company
        // changes only update the fields and reload the list.
        unit = mainActivity.getCurrentCompany();
        client = mainActivity.getCurrentAppUser();
        // Registered under the class's simple name, so the listener can refresh the list when the
        // selection changes in MainActivity.
        mainActivity.registerCompanyListener(this.getClass().getSimpleName(), selectionListener);

        this.searchFilter = rootView.findViewById(R.id.ivSearchFilter);
        filterDetails = rootView.findViewById(R.id.cvFilterDetails);
        noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
        visitsList = rootView.findViewById(R.id.rvVisits);
        listLayout = rootView.findViewById(R.id.flListLayout);
        progressBar = rootView.findViewById(R.id.pgbListLayout);
        dateText = rootView.findViewById(R.id.tvDate);
        scheduleVisitButton = rootView.findViewById(R.id.llBtnScheduleVisit);
        scheduledVisitsButton = rootView.findViewById(R.id.llBtnScheduledVisits);
        scheduledVisitsIcon = rootView.findViewById(R.id.ivBtnScheduledVisits);
        scheduleVisitIcon = rootView.findViewById(R.id.ivBtnScheduleVisit);
        noVisitsDivider = rootView.findViewById(R.id.vNoVisitsDivider);

        scheduleVisitIcon.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_event)
                        .color(ContextCompat.getColor(context, R.color.white))
                        .sizeDp(25)
        );

        scheduledVisitsIcon.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_date_range)
                        .color(ContextCompat.getColor(context, R.color.white))
                        .sizeDp(25)
        );

        visitsList.setLayoutManager(new LinearLayoutManager(context));

        visitsAdapter = new CustomerHistoryAdapter((MainActivity) getActivity(), gson, unit.getId(), client.getAppUserId());
        visitsAdapter.setListener(adapterListener);
        visitsList.setAdapter(visitsAdapter);

        ((ImageView) rootView.findViewById(R.id.ivHistoryIcon))
                .setImageDrawable(
                        new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_event_available)
                                .colorRes(R.color.primary)
                                .sizeDp(55)
                                .paddingDp(15));

        ((ImageView) rootView.findViewById(R.id.ivIconDate))
                .setImageDrawable(
                        new IconicsDrawable(context)
                                .icon(GoogleMaterial.Icon.gmd_date_range)
                                .colorRes(R.color.icon_card_secondary)
                                .sizeDp(35)
                                .paddingDp(3));

        ImageView removeIcon = ((ImageView) rootView.findViewById(R.id.ivIconRemoveFilter));
        removeIcon
                .setImageDrawable(
                        new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_clear)
                                .colorRes(R.color.icon_card_secondary)
                                .sizeDp(35)
                                .paddingDp(3));
        removeIcon.setOnClickListener(removeFilterListener);

        searchFilter.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_filter_list)
                        .color(ContextCompat.getColor(context, R.color.primary))
                        .sizeDp(30)
        );
        searchFilter.setOnClickListener(filterClickListener);

        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

        scheduleVisitButton.setOnClickListener(scheduleClickListener);
        scheduledVisitsButton.setOnClickListener(scheduledVisitsClickListener);

        // Without this permission check passing, the schedule-visit button is hidden, and only the
        // scheduled-visits button stays.
        if (!this.app.getPermissionManager().hasPermission(17, false)) {
            scheduleVisitButton.setVisibility(View.GONE);
        }

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
        // Repeats until onMessageEvent sets the count to zero, which lets the icon finish its
        // current turn and then stop.
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        analytics = new DeviceStatisticLogger(getContext());

        analytics.logEvent("VisitsHistory", "Opened", "");
        firebaseAnalytics.logEvent("visitsHistoryScreen_actSelf__A__open", null);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop keeps the subscription while a sync is loading, so this check stops EventBus from
        // rejecting a second register call on the next start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the shared static flag that fetchVisits sets, so it does not stay set while the
        // screen is not visible.
        VisitViewHolder.taskInProgress = false;
        // While a sync runs the subscription is kept, so its result event still clears loading.
        if (!loading) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removes any subscription that onStop kept because a sync was still running when the
        // fragment stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CountHolder holder) {
        if (mainActivity instanceof MainActivity) {
            // Releases the portrait lock that fetchVisits set.
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        refreshing = false;
        if (rotateAnimation != null) {
            rotateAnimation.setRepeatCount(0);
        }
        VisitViewHolder.taskInProgress = false;
        loading = false;
        // A result that arrives after onStop also ends the subscription kept for it.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            EventBus.getDefault().unregister(this);
        }
        // A count of 2 shows the generic sync error and keeps the current list. Any other count
        // shows the updated message and queries the store again.
        if (holder.getCount() == 2) {
            showToast(getString(R.string.error_generic_sync));
        } else {
            showToast(context.getString(R.string.updated));
            refreshList(true);
        }
    }

    private void showToast(String message) {
        // Cancels the previous toast so quick messages replace each other and do not queue up.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The options menu is offered only while the fragment is visible. Showing it again reloads
        // only if no load has happened yet.
        setHasOptionsMenu(!hidden);
        if (!hidden) {
            refreshList(false);
        } else {
            VisitViewHolder.taskInProgress = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);

        refreshList(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history_visits, menu);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        refreshMenuItem = menu.findItem(R.id.refreshDates);
        // The custom sync view is inflated only while no filter is active. With a filter, the item
        // is hidden and syncIcon keeps whatever it held before.
        refreshMenuItem.setVisible(showRefresh);
        if (showRefresh) {
            syncIcon = (ImageView) layoutInflater.inflate(R.layout.imageview_sync_rotate, null);
            refreshMenuItem.setActionView(syncIcon);
            refreshMenuItem.setVisible(showRefresh);
            syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer startRange = null;
                    Integer endRange = null;
                    Integer startDate = visitsRepository.countInactive(client.getAppUserId());
                    // A positive value from countInactive sets a range starting 60 seconds after
                    // it. For example, 1000 gives the arguments 1060 and 124417060, with the
                    // smaller one passed first. Otherwise a full sync runs.
                    if (startDate != null && startDate > 0) {
                        endRange = startDate + 60;
                        startRange = endRange + 124416000;
                        fetchVisits(false, endRange, startRange);
                    } else {
                        fetchVisits(true, null, null);
                    }
                }
            });
        }
    }

    private void fetchVisits(final boolean refresh, final Integer startRange, final Integer endRange) {
        // Only one sync runs at a time. A second request while loading shows a message and starts
        // nothing.
        if (loading) {
            showToast(context.getString(R.string.processing_visits_info));
            return;
        }
        VisitViewHolder.taskInProgress = true;

        // A full refresh hides both the list and the empty state and shows the loading layout
        // until refreshList swaps it out.
        if (refresh) {
            noVisitsLayout.setVisibility(View.GONE);
            visitsList.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        }
        // onMessageEvent set the repeat count to zero to stop the last rotation, so it has to be
        // made infinite again before restarting.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        if (syncIcon != null && rotateAnimation != null) {
            syncIcon.startAnimation(rotateAnimation);
        }
        // The screen is locked to portrait while a sync runs, and the event handler releases the
        // lock.
        if (mainActivity instanceof MainActivity) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Set before the thread starts and cleared only by the CountHolder event handler. Until
        // that event arrives, every further fetchVisits call is refused.
        loading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing bound on either side turns the request into a full sync, not a range
                // sync.
                if (startRange == null || endRange == null) {
                    visitsRepository.syncAll();
                } else {
                    visitsRepository.syncRange(startRange, endRange);
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        menuItem.getItemId();
        return super.onOptionsItemSelected(menuItem);
    }

    public void openScheduleVisit() {
        Intent intent = new Intent(mainActivity, ScheduleVisit.class);
        Bundle extras = new Bundle();
        extras.putLong("appUserId", mainActivity.getCurrentAppUser().getAppUserId());
        intent.putExtras(extras);
        // Started from the activity, so the result with request code 1090 goes to MainActivity's
        // onActivityResult and not to this fragment.
        mainActivity.startActivityForResult(intent, 1090);
    }

    /*########## Get Data ##########*/
    public void refreshList(boolean reload) {
        // Queries when asked to reload or when nothing has loaded yet. loaded becomes true even if
        // the adapter does not exist yet.
        if (reload || !loaded) {
            // Both bounds must be positive for the range query. Example: 1000 to 2000 uses
            // findPage, while the default -1 and -1 fall back to findByAccount.
            if (startDate > 0 && endDate > 0) {
                visits = visitsRepository.findPage(client.getAppUserId(), startDate, endDate);
            } else {
                visits = visitsRepository.findByAccount(client.getAppUserId());
            }
            if (visitsAdapter != null) {
                if (visits != null && visits.size() > 0) {
                    List<ItemEntry> entryList = new ArrayList<ItemEntry>();
                    // Each visit becomes an entry with position 0, so the adapter gets the visits
                    // in the order the store returned them.
                    for (CustomerVisitInfo item : visits) {
                        ItemEntry itemEntry = new ItemEntry();
                        itemEntry.setEntry(item);
                        itemEntry.setPosition(0);
                        entryList.add(itemEntry);
                    }
                    // Without a filter, one extra entry with position 2 and no visit is added
                    // after the visits.
                    if (showRefresh) {
                        ItemEntry itemEntry = new ItemEntry();
                        itemEntry.setPosition(2);
                        itemEntry.setEntry(null);
                        entryList.add(itemEntry);
                    }
                    noVisitsLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.GONE);

                    visitsList.setVisibility(View.VISIBLE);
                    visitsList.setVisibility(View.VISIBLE);
                    visitsAdapter.setItems(entryList);
                    visitsAdapter.notifyDataSetChanged();

                } else {
                    // A null or empty result clears the adapter and shows the empty-state layout
                    // in place of both the list and the loading layout.
                    visitsAdapter.setItems(new ArrayList<ItemEntry>());
                    visitsAdapter.notifyDataSetChanged();
                    listLayout.setVisibility(View.GONE);
                    visitsList.setVisibility(View.GONE);
                    visitsList.setVisibility(View.GONE);
                    noVisitsLayout.setVisibility(View.VISIBLE);
                }
            }
            this.loaded = true;
        }
    }

}
