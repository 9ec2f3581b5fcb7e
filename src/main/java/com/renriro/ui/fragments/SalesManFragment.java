/*
 * Home screen for the signed-in sales user. It greets the user by time of day and shows one of
 * three states: today's visits that still need finishing, a summary of today's visits with a
 * pending count, or an empty state. The view is refreshed when created, resumed or unhidden, when
 * MainActivity reports a company or user change, and on a phase-1 PhaseHolder event. onResume also
 * reads extras from the activity's intent to open check-in or check-out screens, or starts a
 * background sync whose outcome arrives through visitHandler or onMessageEvent. Static sparse
 * arrays remember ids already acted on, so a repeated resume does not act on the same extra twice
 * while the process lives.
 */
package com.renriro.ui.fragments;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renriro.app.BaseFragment;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 */
public class SalesManFragment extends BaseFragment {

    /**
     * Static, so shared by every instance and kept when the fragment is recreated. Keys are the
     * customer id truncated with intValue(). Once an id is marked true, onResume skips its
     * zfCustomerId extra and goes straight to the refresh.
     */
    private static SparseBooleanArray handledCustomerIds = new SparseBooleanArray();
    /**
     * Same role as handledCustomerIds, for zfPlannedVisitId extras. An id is marked before its
     * lookup or sync starts, so a failed sync is not retried on a later resume.
     */
    private static SparseBooleanArray handledPlannedVisitIds = new SparseBooleanArray();
    /**
     * Same role as handledCustomerIds, for zfAccomplishedVisitId extras.
     */
    private static SparseBooleanArray handledAccomplishedVisitIds = new SparseBooleanArray();

    private View rootView;
    private Context context;
    private MainActivity mainActivity;

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    private LinearLayout visitsLayout;
    private LinearLayout noVisitsLayout;
    private FrameLayout noVisitsFrame;
    private FrameLayout visitsWithoutCheckoutFrame;
    private ImageView calendarImage;
    private ImageView highlightImage;

    private TextView totalVisitsText;
    private TextView nextVisitText;
    private TextView totalPendingText;
    private TextView visitTitleText;
    private TextView visitDescText;
    private TextView visitText;

    /**
     * Set on every showUnfinishedVisits call. While it is true, onResume acts only on goToQuizzes
     * and leaves every other extra on the intent untouched.
     */
    private boolean hasUnfinishedVisits = false;

    private TextView unfinishedDescText;

    private TextView greetingsText;

    /**
     * Reset to the current time in onCreateView, onHiddenChanged, onResume and updateGreeting. The
     * day bounds for the visit queries come from it, so a stale value would query the wrong day.
     */
    private Calendar calendar;
    private ProgressDialog progressDialog;
    private TextView salesManNameText;
    /**
     * Registered with MainActivity under this class's simple name in onCreateView.
     */
    private MainActivity.CompanyChangeListener companyChangeListener = new MainActivity.CompanyChangeListener() {
        @Override
        public final void onCompanyChanged(Company2 newCompany, PanelAccess newSalesMan) {
            // Relies on company and salesMan being set in onCreateView. The refresh is skipped
            // only when both the company foreign id and the user row id compare equal with ==.
            if (company.getCompanyForeignId() == newCompany.getCompanyForeignId() && salesMan.getRowId() == newSalesMan.getRowId()) {
                return;
            }

            // The fields are replaced before refreshing, so showUnfinishedVisits queries visits
            // for the new company.
            company = newCompany;
            salesMan = newSalesMan;

            updateGreeting();
            showUnfinishedVisits();
        }
    };

    /**
     * Opens screen 10004 when the unfinished-visits highlight icon is tapped. The null check
     * covers clicks that arrive before onCreateView has set mainActivity.
     */
    private View.OnClickListener unfinishedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainActivity != null) {
                mainActivity.openScreen(10004L);
            }
        }
    };

    /**
     * Shared by the calendar icon and the empty-state frame; both open screen 10001.
     */
    private View.OnClickListener calendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainActivity == null) return;

            mainActivity.openScreen(10001L);
        }
    };
    private Company2 company;
    private PanelAccess salesMan;
    /**
     * Created in onCreateView. It serves both on-screen summaries and the planned-visit sync
     * started from onResume.
     */
    PlannedVisitStore visitStore;
    /**
     * Used only for the background syncCompanyById call in the accomplished-visit branch of
     * onResume.
     */
    CompanyStore syncManager;

    public static SalesManFragment newInstance() {
        return new SalesManFragment();
    }

    /**
     * Together with buildState returning null, nothing is saved. Every view and count is rebuilt
     * from the stores each time the fragment is created.
     */
    @Override
    public final boolean isRetainingState() {
        return false;
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to container.
        rootView = inflater.inflate(R.layout.salesman_fragment, container, false);

        context = getActivity();

        // The cast requires getActivity() to return a MainActivity. context and mainActivity are the same
        // object.
        mainActivity = (MainActivity) getActivity();

        orientation = getResources().getConfiguration().orientation;
        visitStore = PlannedVisitStoreFactory.create(context);
        syncManager = CompanyStoreFactory.create(context);

        visitsLayout = rootView.findViewById(R.id.llVisits);
        noVisitsLayout = rootView.findViewById(R.id.llNoVisits);
        noVisitsFrame = rootView.findViewById(R.id.flNoVisits);
        visitsWithoutCheckoutFrame = rootView.findViewById(R.id.flVisitsWithoutCheckout);
        highlightImage = rootView.findViewById(R.id.ivHighlight);
        calendarImage = rootView.findViewById(R.id.ivCalendar);
        totalVisitsText = rootView.findViewById(R.id.tvTotalVisits);
        nextVisitText = rootView.findViewById(R.id.tvNextVisit);
        totalPendingText = rootView.findViewById(R.id.tvTotalVisitsPending);
        visitTitleText = rootView.findViewById(R.id.tvVisitTitle);
        visitDescText = rootView.findViewById(R.id.tvVisitDesc);
        visitText = rootView.findViewById(R.id.tvVisit);
        unfinishedDescText = rootView.findViewById(R.id.tvUnfinishedVisitsDesc);
        greetingsText = rootView.findViewById(R.id.tvSalesManGreetings);
        salesManNameText = rootView.findViewById(R.id.tvSalesManName);

        // The calendar must exist before showUnfinishedVisits at the end of this method, which
        // derives the day start from it.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The user and company must be read before showUnfinishedVisits, which dereferences
        // company without a null check.
        salesMan = mainActivity.getCurrentAppUser();
        company = mainActivity.getCurrentCompany();
        mainActivity.registerCompanyListener(getClass().getSimpleName(), companyChangeListener);

        IconicsDrawable icon;

        // 23 dp converted to pixels and applied as equal padding on all four sides of the calendar
        // icon.
        int pad = GeneralHelper.dpToPx(23, context);

        calendarImage = rootView.findViewById(R.id.ivCalendar);
        // The null check lets the layout omit ivCalendar; in that case no icon or click listener
        // is set.
        if (calendarImage != null) {
            icon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_date_range).color(ContextCompat.getColor(context, R.color.white)).paddingDp(10).sizeDp(100);
            calendarImage.setImageDrawable(icon);
            calendarImage.setPadding(pad, pad, pad, pad);
            calendarImage.setOnClickListener(calendarClickListener);
        }

        // Tapping the empty-state frame opens the same screen as the calendar icon.
        noVisitsFrame.setOnClickListener(calendarClickListener);

        showUnfinishedVisits();

        // The fragment contributes no menu items. invalidateOptionsMenu makes the activity rebuild
        // its menu without any items left from a previous screen.
        setHasOptionsMenu(false);

        mainActivity.invalidateOptionsMenu();

        return rootView;
    }

    /**
     * Unfinished visits take priority: if any visit for today and this company comes back, only
     * the unfinished frame is shown and today's summary is skipped. company must be non-null here.
     * The result also sets hasUnfinishedVisits, which gates deep-link handling in onResume().
     */
    private void showUnfinishedVisits() {
        // Start of today in seconds, taken from calendar. It is passed to the store together with
        // the company foreign id.
        int startAt = CommonUtils.getStartOfDaySeconds(calendar);

        List<Visit> visits = visitStore.getByStartTime(startAt, company.getCompanyForeignId());
        // A null list and an empty list both fall through to today's summary.
        if (visits != null && visits.size() > 0) {

            if (highlightImage != null) {
                highlightImage.setOnClickListener(unfinishedClickListener);
            }
            visitsWithoutCheckoutFrame.setOnClickListener(unfinishedClickListener);

            // replaces the listener above, so clicks on the frame itself do nothing
            visitsWithoutCheckoutFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            int size = visits.size();

            visitsLayout.setVisibility(View.GONE);
            noVisitsLayout.setVisibility(View.GONE);
            noVisitsFrame.setVisibility(View.GONE);
            visitsWithoutCheckoutFrame.setVisibility(View.VISIBLE);

            if (highlightImage != null) {
                highlightImage.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_highlight_off).color(ContextCompat.getColor(context, R.color.white)).sizeDp(100).paddingDp(20));
            }

            // The plural form is chosen by size and size is formatted into it; for example, 3
            // visits picks the form for 3 and inserts "3". The result is parsed as HTML, so the
            // resource string may contain markup.
            String message = String.format(getResources().getQuantityString(R.plurals.unfinished_visits, size), size);

            Spanned text;
            // API 24 and later take the overload with a mode flag; FROM_HTML_MODE_LEGACY gives the
            // same parsing as the older single-argument call used below that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                text = Html.fromHtml(message);
            }
            unfinishedDescText.setText(text);

            hasUnfinishedVisits = true;
        } else {
            visitsWithoutCheckoutFrame.setVisibility(View.GONE);

            hasUnfinishedVisits = false;

            showTodayVisits();
        }
    }

    /**
     * Shown only when no unfinished visits were found. It queries today's visits for the current
     * company, counts those in a pending status, and makes exactly one of three views visible: the
     * pending summary, the total-only summary or the empty-state frame.
     */
    private void showTodayVisits() {

        // With no company selected, the method returns and leaves every view as it was.
        if (company == null) return;

        int startOfDay = CommonUtils.getStartOfDaySeconds(calendar);
        int endOfDay = CommonUtils.getEndOfDaySeconds(calendar);
        // Bounds run from the start to the end of the calendar's day, inclusive. Status 'i' and
        // 'c' rows are excluded, and the company foreign id is concatenated into the SQL text as a
        // number.
        String whereClause = "_startTime >= " + startOfDay + " AND _startTime <= " + endOfDay + " AND _status != 'i' AND _status != 'c' AND _companyForeignId = " + company.getCompanyForeignId();

        List<Visit> todayVisits = visitStore.getWhere(whereClause);

        if (todayVisits != null && todayVisits.size() > 0) {

            if (noVisitsFrame != null) {
                noVisitsFrame.setVisibility(View.GONE);
            }

            int totalVisits = todayVisits.size();
            int pendingVisits = 0;

            // Pending means status s, soff, f or foff, compared case-insensitively; getPStatus
            // must not return null. Example: statuses s, foff and one other give totalVisits 3 and
            // pendingVisits 2, so the pending layout shows "2" and "3".
            for (Visit visit : todayVisits) {
                String status = visit.getPStatus();

                if (status.equalsIgnoreCase("s") || status.equalsIgnoreCase("soff") || status.equalsIgnoreCase("f") || status.equalsIgnoreCase("foff")) {
                    pendingVisits++;
                }
            }

            // When at least one visit is pending, nextVisitText gets the pending count and
            // totalPendingText gets the total.
            if (pendingVisits > 0) {
                noVisitsLayout.setVisibility(View.GONE);
                visitsWithoutCheckoutFrame.setVisibility(View.GONE);
                visitsLayout.setVisibility(View.VISIBLE);

                nextVisitText.setText(pendingVisits + "");
                totalPendingText.setText(totalVisits + "");
                visitText.setText(getResources().getQuantityString(R.plurals.clients_to_visit, pendingVisits));
            } else {
                visitsLayout.setVisibility(View.GONE);
                visitsWithoutCheckoutFrame.setVisibility(View.GONE);
                noVisitsLayout.setVisibility(View.VISIBLE);

                totalVisitsText.setText(totalVisits + "");
                visitTitleText.setText(getResources().getQuantityString(R.plurals.today_we_have_visits, totalVisits));
                visitDescText.setText(getResources().getQuantityString(R.plurals.visits, totalVisits));
            }
        } else {
            if (noVisitsFrame != null) {
                noVisitsFrame.setVisibility(View.VISIBLE);
            }
            if (noVisitsLayout != null) {
                noVisitsLayout.setVisibility(View.GONE);
            }
            if (visitsLayout != null) {
                visitsLayout.setVisibility(View.GONE);
            }
            if (visitsWithoutCheckoutFrame != null) {
                visitsWithoutCheckoutFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delivered on the main thread because it touches views. Null events and any phase other than
     * 1 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PhaseHolder event) {
        if (event == null) return;
        if (event.getPhase() != 1) {
            return;
        }

        showUnfinishedVisits();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The fragment is subscribed only between onStart() and onStop(). Events posted outside that window
        // are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * The calendar is reset whether the fragment is being hidden or shown. Greeting and visit
     * views are refreshed only when it becomes visible.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        calendar.setTimeInMillis(System.currentTimeMillis());

        if (!hidden) {
            updateGreeting();
            showUnfinishedVisits();
        }
    }

    /**
     * The activity intent's extras act as a one-shot deep link. The labelled block handleExtras
     * lets a branch break out early. After each acted-on path, the extras are cleared and the
     * action set to empty; in every path, the greeting and visit views are refreshed at the end.
     */
    @Override
    public final void onResume() {
        super.onResume();

        calendar.setTimeInMillis(System.currentTimeMillis());

        // getActivity() must be non-null while resumed; the intent is read fresh on every resume.
        Intent intent = getActivity().getIntent();
        // extras that were already handled or are invalid skip straight to the refresh below
        handleExtras:
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.size() > 0) {
                // goToQuizzes is checked before hasUnfinishedVisits, so it opens screen 10007 even
                // while unfinished visits exist.
                if (bundle.containsKey("goToQuizzes")) {
                    bundle.clear();

                    mainActivity.openScreen(10007L);
                } else if (!hasUnfinishedVisits) {
                    if (bundle.containsKey("goToTasksVisit")) {
                        // A missing key or wrong type yields the default -1. Only a positive id
                        // opens the task view.
                        Long visitId = bundle.getLong("goToTasksVisit", -1);
                        if (visitId != null && visitId > 0L) {
                            // The extra is removed from the intent itself and the action emptied,
                            // so a later resume does not reopen the tasks view.
                            intent.removeExtra("goToTasksVisit");

                            bundle.clear();
                            mainActivity.getIntent().setAction("");

                            // CheckoutMainFragment receives the visit under "id", plus goToTasks
                            // set to true.
                            Bundle fragmentBundle = new Bundle();
                            fragmentBundle.putLong("id", visitId);
                            fragmentBundle.putBoolean("goToTasks", true);

                            CheckoutMainFragment checkoutMainFragment = new CheckoutMainFragment();
                            checkoutMainFragment.readArguments(fragmentBundle);
                            mainActivity.showFragment(checkoutMainFragment);
                        }
                    } else {
                        if (bundle.containsKey("zfPlannedVisitId")) {
                            Long plannedVisitId = bundle.getLong("zfPlannedVisitId", -1);
                            // For a non-positive id, a notification with that id cast to int is
                            // cancelled and the extras dropped.
                            if (plannedVisitId == null || plannedVisitId <= 0) {
                                cancelNotification(plannedVisitId);
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                break handleExtras;
                            }

                            // Ids already handled skip to the refresh. Marking happens before the
                            // lookup, so the sync below starts at most once per id per process.
                            if (handledPlannedVisitIds != null && handledPlannedVisitIds.get(plannedVisitId.intValue())) {
                                break handleExtras;
                            }
                            handledPlannedVisitIds.put(plannedVisitId.intValue(), true);

                            // This local store shadows the field of the same name within this
                            // branch.
                            PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(context);
                            Visit visit = visitStore.getCurrent(plannedVisitId);
                            // With no local visit having a positive row id, the visit is synced on
                            // a worker thread. visitHandler is built with the no-arg constructor,
                            // so its messages run on the looper of the thread that created the
                            // fragment.
                            if (visit == null || visit.getRowId() <= 0) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                cancelNotification(plannedVisitId);

                                // The dialog stays up until showProgress(false) runs, which
                                // visitHandler's handleMessage calls first.
                                showProgress(true);

                                final long visitId = plannedVisitId;
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SalesManFragment.this.visitStore.syncVisitById(visitId, visitHandler);
                                    }
                                });
                                thread.start();

                                break handleExtras;
                            }

                            // If both goToCheckinFragment and goToCheckoutFragment are present,
                            // the check-in screen opens. The bundle is cleared here, so the
                            // checkout test below then finds no key.
                            if (bundle.containsKey("goToCheckinFragment")) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                Bundle fragmentArguments = new Bundle();
                                fragmentArguments.putLong("plannedVisitForeignId", plannedVisitId);

                                CheckinFragment checkinFragment = new CheckinFragment();
                                checkinFragment.readArguments(fragmentArguments);

                                mainActivity.showFragment(checkinFragment);
                            }

                            // CheckoutFragment takes the id through loadVisitIds, under
                            // "plannedVisitForeignId".
                            if (bundle.containsKey("goToCheckoutFragment")) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                Bundle fragmentArguments = new Bundle();
                                fragmentArguments.putLong("plannedVisitForeignId", plannedVisitId);

                                CheckoutFragment checkoutFragment = new CheckoutFragment();
                                checkoutFragment.loadVisitIds(fragmentArguments);

                                mainActivity.showFragment(checkoutFragment);
                            }
                        } else if (bundle.containsKey("zfCustomerId")) {
                            Long customerId = bundle.getLong("zfCustomerId", -1);
                            // A non-positive customer id cancels the matching notification and
                            // drops the extras.
                            if (customerId == null || customerId <= 0) {
                                cancelNotification(customerId);
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                break handleExtras;
                            }

                            if (handledCustomerIds != null && handledCustomerIds.get(customerId.intValue())) {
                                break handleExtras;
                            }
                            handledCustomerIds.put(customerId.intValue(), true);

                            // Only check-in is offered for a customer; without
                            // goToCheckinFragment, the extras are dropped at the common clear
                            // below.
                            if (bundle.containsKey("goToCheckinFragment")) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                Bundle fragmentArguments = new Bundle();
                                fragmentArguments.putLong("customerForeignId", customerId);

                                CheckinFragment checkinFragment = new CheckinFragment();
                                checkinFragment.readArguments(fragmentArguments);

                                mainActivity.showFragment(checkinFragment);
                            }
                        } else if (bundle.containsKey("zfAccomplishedVisitId")) {
                            Long accomplishedVisitId = bundle.getLong("zfAccomplishedVisitId", -1);
                            if (accomplishedVisitId == null || accomplishedVisitId <= 0) {
                                cancelNotification(accomplishedVisitId);
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                break handleExtras;
                            }

                            if (handledAccomplishedVisitIds != null && handledAccomplishedVisitIds.get(accomplishedVisitId.intValue())) {
                                break handleExtras;
                            }
                            handledAccomplishedVisitIds.put(accomplishedVisitId.intValue(), true);

                            // getNext looks up the visit that follows the accomplished one. If it
                            // is missing, the company sync runs on a worker thread and the
                            // progress dialog stays up until showProgress(false).
                            PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(context);
                            Visit visit = visitStore.getNext(accomplishedVisitId);
                            if (visit == null || visit.getRowId() <= 0) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                cancelNotification(accomplishedVisitId);

                                showProgress(true);

                                final Long visitId = accomplishedVisitId;
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        syncManager.syncCompanyById(visitId);
                                    }
                                });
                                thread.start();

                                break handleExtras;
                            }

                            // A check-in request for an accomplished visit that exists locally
                            // opens nothing. It cancels the notification and shows a toast.
                            if (bundle.containsKey("goToCheckinFragment")) {
                                cancelNotification(accomplishedVisitId);
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();

                                break handleExtras;
                            }

                            // CheckoutFragment receives the id under "accomplishedId".
                            if (bundle.containsKey("goToCheckoutFragment")) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                Bundle fragmentArguments = new Bundle();
                                fragmentArguments.putLong("accomplishedId", accomplishedVisitId);

                                CheckoutFragment checkoutFragment = new CheckoutFragment();
                                checkoutFragment.loadVisitIds(fragmentArguments);

                                mainActivity.showFragment(checkoutFragment);
                            }
                        } else if (bundle.containsKey("zfPlannedWaitVisitId")) {
                            // This branch does no id validation and no handled-id check. The id is
                            // passed to CheckinFragment under "plannedVisitId".
                            Long waitPlannedVisitId = bundle.getLong("zfPlannedWaitVisitId", -1);
                            if (bundle.containsKey("goToCheckinFragment")) {
                                bundle.clear();
                                mainActivity.getIntent().setAction("");

                                Bundle fragmentArguments = new Bundle();
                                fragmentArguments.putLong("plannedVisitId", waitPlannedVisitId);

                                CheckinFragment checkinFragment = new CheckinFragment();
                                checkinFragment.readArguments(fragmentArguments);

                                mainActivity.showFragment(checkinFragment);
                            }
                        }

                        // Runs after any planned, customer, accomplished or wait branch that did
                        // not break, so an unmatched key combination is dropped as well.
                        if(bundle != null) {
                            bundle.clear();
                            mainActivity.getIntent().setAction("");
                        }
                    }
                }
            }
        }

        // Reached on every path, including each break out of handleExtras.
        updateGreeting();
        showUnfinishedVisits();
    }

    /**
     * Returns before touching views when mainActivity is null. Hours 0 to 11 give good_morning, 12
     * to 17 good_afternoon, and 18 to 23 good_night; for example, 17:59 gives afternoon and 18:00
     * gives night.
     */
    private void updateGreeting() {
        if (mainActivity == null) return;

        calendar.setTimeInMillis(System.currentTimeMillis());

        if (greetingsText != null) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour <= 11) {
                greetingsText.setText(context.getString(R.string.good_morning));
            } else if (hour < 18) {
                greetingsText.setText(context.getString(R.string.good_afternoon));
            } else {
                greetingsText.setText(context.getString(R.string.good_night));
            }
        }

        PanelAccess appUser = mainActivity.getCurrentAppUser();
        if (appUser != null) {
            // The name comes from MainActivity's current user, not from the salesMan field.
            salesManNameText.setText(appUser.getName());
        }
    }

    /**
     * Any progress dialog is dismissed first, before the null check, so even a null event clears
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CountHolder event) {
        showProgress(false);

        if (event == null) return;

        int count = event.getCount();
        // A count of 1 or 2 only shows the not-found toast.
        if (count == 2 || count == 1) {
            Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();
        } else {
            // For other counts, lastId names the accomplished visit. It must be positive for
            // getNext to run.
            Long accomplishedVisitId = event.lastId;
            if (accomplishedVisitId == null || accomplishedVisitId <= 0) {
                Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();

                return;
            }

            PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(context);
            Visit visit = visitStore.getNext(accomplishedVisitId);
            if (visit == null || visit.getRowId() <= 0) {
                mainActivity.getIntent().setAction("");

                cancelNotification(accomplishedVisitId);

                Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();

                return;
            }

            String status = visit.getPStatus();
            // Only a next visit in status f, foff, s or soff opens checkout; any other status
            // returns without a message. Example: lastId 42 whose next visit is "foff" opens
            // CheckoutFragment with accomplishedId 42.
            if (!status.equalsIgnoreCase("f") && !status.equalsIgnoreCase("foff") && !status.equalsIgnoreCase("s") && !status.equalsIgnoreCase("soff")) {
                return;
            }

            mainActivity.getIntent().setAction("");

            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putLong("accomplishedId", accomplishedVisitId);

            CheckoutFragment checkoutFragment = new CheckoutFragment();
            checkoutFragment.loadVisitIds(fragmentArguments);

            mainActivity.showFragment(checkoutFragment);
        }
    }

    /**
     * Receives the result of syncVisitById, started in onResume. It always dismisses the progress
     * dialog first.
     */
    Handler visitHandler = new Handler() {
        /*
         * handleMessage() defines the operations to perform when
         * the Handler receives a new Message to process.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);

            showProgress(false);

            Bundle bundle = inputMessage.getData();
            // what values 47 and 48 end with the not-found toast; every other value continues to
            // the data checks below.
            switch (inputMessage.what) {
                case 48:
                case 47:
                    Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();

                    return;
                default:
            }
            // An empty or missing data bundle is also reported as not found.
            if (bundle == null || bundle.size() <= 0) {
                Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();

                return;
            }

            // The synced visit is looked up again in the local store before opening check-in. A
            // bundle without zfPlannedVisitId is ignored silently.
            if (bundle.containsKey("zfPlannedVisitId")) {
                Long plannedVisitId = bundle.getLong("zfPlannedVisitId", -1);
                PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(context);
                Visit visit = visitStore.getCurrent(plannedVisitId);
                if (visit == null) {
                    Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT).show();

                    return;
                }

                bundle.clear();
                mainActivity.getIntent().setAction("");

                Bundle fragmentArguments = new Bundle();
                fragmentArguments.putLong("plannedVisitForeignId", plannedVisitId);

                CheckinFragment checkinFragment = new CheckinFragment();
                checkinFragment.readArguments(fragmentArguments);

                mainActivity.showFragment(checkinFragment);
            }
        }
    };

    /**
     * The dialog is created once, lazily, and reused on later calls. It cannot be cancelled by the
     * user, so only showProgress(false) closes it, and only if it is showing.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
                progressDialog.setMessage(context.getString(R.string.sms_code_activity_verifying));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }

            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The visit or customer id is cast to int, so only a notification whose id equals the low 32
     * bits is cancelled; for example, -1 cancels id -1.
     */
    private void cancelNotification(long id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) id);
    }
}
