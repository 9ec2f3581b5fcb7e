/*
 * Shows a customer's visits from the local visit store in a list and lets the user refresh them
 * with a background sync. The parent fragment supplies the customer id (planId), the company and
 * the panel settings, and the id drives both the sync and the store lookup. Either refresh control
 * hides the list, starts the spinner, locks the orientation and runs syncCompany on a new thread.
 * A CountHolder event received on the main thread then ends the refresh, shows a toast and reloads
 * the list. The isRefreshing flag is shared by both controls and the event handler, and it keeps
 * the EventBus subscription alive past onStop.
 */
package com.renriro.ui.fragments.customer;

import android.content.Context;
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.CustomerHistoryAdapter2;
import com.renriro.adapters.visits.VisitCodeViewHolder;
import com.renriro.app.BaseFragment;
import com.renriro.app.ZmActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinMainFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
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
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomerHistoryFragment extends BaseFragment {
    /**
     * Set to true when a sync starts from either control and to false when the CountHolder event
     * arrives. While it is true, taps only show a toast and onStop keeps the subscription. It is
     * read and written only on the main thread.
     */
    boolean
            isRefreshing = false;
    private View
            rootView;
    private Gson
            gson;
    CompanyStore
            visitStore;
    /**
     * Foreign id of the customer or patient taken from the parent. It stays 0 when the parent has
     * none, and it is used for both syncCompany and findByCustomer.
     */
    long
            planId;
    private Company2
            account;
    private PanelAccess
            accountSettings;
    ZmActivity
            activity;
    Context
            context;
    RecyclerView
            historyList;
    Animation
            refreshAnimation;
    private BaseFragment
            parentFragment;
    LinearLayout
            emptyView;
    /**
     * syncIcon exists only after onCreateOptionsMenu, so the refresh listeners check it for null
     * before animating it.
     */
    ImageView
            refreshIcon, syncIcon;
    ProgressBar
            progressBar;
    private CustomerHistoryAdapter2
            historyAdapter;
    private Toast
            toast;
    private FrameLayout
            refreshContainer;

    public CustomerHistoryFragment() {

    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The inflated tree is kept across view re-creation, so the same widgets and adapter
            // state are returned.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.customer_history_fragment, container, false);
            } else if (rootView.getParent() != null) {
                // A reused view still sits in the pager of the parent's old view.
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }
        context = getActivity();
        activity = (ZmActivity) getActivity();
        parentFragment = (BaseFragment) getParentFragment();

        visitStore = CompanyStoreFactory.create(context);
        gson = new GsonBuilder().create();

        // The parent's type decides where planId, account and accountSettings come from, because
        // each of the four parent fragments exposes them through different getters.
        if (parentFragment instanceof CustomerMainFragment) {
            // A customer not yet on the phone leaves planId at 0, as a missing patient does below.
            if (((CustomerMainFragment) parentFragment).getCustomer() != null) {
                this.planId = ((CustomerMainFragment) parentFragment).getCustomer().getForeignId();
            }
            this.account = ((CustomerMainFragment) parentFragment).getAccount();
            this.accountSettings = ((CustomerMainFragment) parentFragment).getAccountSettings();

        } else if (parentFragment instanceof CheckinMainFragment) {
            this.planId = ((CheckinMainFragment) parentFragment).getCustomer().getForeignId();
            this.account = ((CheckinMainFragment) parentFragment).getSessionUser();
            this.accountSettings = ((CheckinMainFragment) parentFragment).getSessionCustomer();
        } else if (parentFragment instanceof CheckoutMainFragment) {
            this.planId = ((CheckoutMainFragment) parentFragment).getCustomer().getForeignId();
            this.account = ((CheckoutMainFragment) parentFragment).getCurrentCustomer();
            this.accountSettings = ((CheckoutMainFragment) parentFragment).getCurrentPlan();
        } else if (parentFragment instanceof PatientMainFragment) {
            // A patient missing from the local store leaves planId at 0, so no visits are listed.
            if (((PatientMainFragment) parentFragment).getPatient() != null) {
                this.planId = ((PatientMainFragment) parentFragment).getPatient().getForeignId();
            }
            this.account = ((PatientMainFragment) parentFragment).getCustomer();
            this.accountSettings = ((PatientMainFragment) parentFragment).getVisit();
        }

        refreshAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
        // The infinite repeat keeps the icon spinning until onMessageEvent sets the count to 0,
        // which lets the current turn finish and then stops.
        refreshAnimation.setRepeatCount(Animation.INFINITE);
        historyList = rootView.findViewById(R.id.rvCustomerHistory);
        refreshIcon = rootView.findViewById(R.id.ivUpdateHistory);
        emptyView = rootView.findViewById(R.id.llNoAccomplishedVisits);
        refreshContainer = rootView.findViewById(R.id.flUpdateHistory);
        progressBar = rootView.findViewById(R.id.pgrbar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R
                .color.blue_default), PorterDuff.Mode.SRC_IN);
        String customerId = String.valueOf(account.getCompanyForeignId());
        // The adapter gets the company foreign id as a string and the app user id from the panel
        // settings.
        historyAdapter = new CustomerHistoryAdapter2(context, gson, customerId, activity, this.accountSettings.getAppUserId());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        historyList.setLayoutManager(mLayoutManager);
        historyList.setAdapter(historyAdapter);
        refreshIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_refresh).color(ContextCompat.getColor(context, R
                .color.white)).sizeDp(30));
        // The panel refresh and the menu sync icon run the same steps. Both check isRefreshing
        // first, so only one sync runs at a time. Orientation stays locked to portrait until
        // onMessageEvent unlocks it.
        refreshContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRefreshing) {
                    showToast(context.getString(R.string.processing_visits_info));
                } else {
                    emptyView.setVisibility(View.GONE);
                    historyList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    refreshAnimation.setRepeatCount(Animation.INFINITE);
                    if (syncIcon != null && refreshAnimation != null) {
                        syncIcon.startAnimation(refreshAnimation);
                    }
                    refreshIcon.setEnabled(false);
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    isRefreshing = true;
                    // syncCompany runs off the main thread. The only completion path this fragment
                    // sees is the CountHolder event.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            visitStore.syncCompany(planId);
                        }
                    }).start();
                }
            }
        });
        // This is needed so onCreateOptionsMenu runs and installs the rotating sync icon as an
        // action view.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history_visits, menu);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent because the menu item takes it as its action view.
        syncIcon = (ImageView) vi.inflate(R.layout.imageview_sync_rotate, null);
        MenuItem refreshItem = menu.findItem(R.id.refreshDates);
        refreshItem.setActionView(syncIcon);
        syncIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRefreshing) {
                    showToast(context.getString(R.string.processing_visits_info));
                } else {
                    emptyView.setVisibility(View.GONE);
                    historyList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    refreshAnimation.setRepeatCount(Animation.INFINITE);
                    if (syncIcon != null && refreshAnimation != null) {
                        syncIcon.startAnimation(refreshAnimation);
                    }
                    refreshIcon.setEnabled(false);
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    isRefreshing = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            visitStore.syncCompany(planId);
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public final void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, and onStart can run again after
        // a stop that kept the subscription.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Clears the static VisitCodeViewHolder.taskInProgress flag whenever this fragment stops
        // or is hidden.
        VisitCodeViewHolder.taskInProgress = false;
        // During a sync the subscription survives onStop so the result still arrives.
        // onMessageEvent unregisters later if the fragment is then below STARTED.
        if (!isRefreshing) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removes a subscription left behind by a sync that never reported back before
        // destruction.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CountHolder count) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (refreshAnimation != null) {
            // A repeat count of 0 lets the animation finish its current rotation and stop, instead
            // of cutting it off.
            refreshAnimation.setRepeatCount(0);
        }
        isRefreshing = false;
        // A result that arrives after onStop also ends the subscription kept for it.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            EventBus.getDefault().unregister(this);
        }
        // A count of 2 or 0 shows the updated message. Any other count, for example 1, shows the
        // no-history message.
        if (count != null && count.getCount() == 2 || count.getCount() == 0) {
            showToast(context.getString(R.string.updated));
        } else {
            showToast(context.getString(R.string.no_visits_history));
        }
        // The list is reloaded from the store whatever the count was.
        refreshVisits();
    }

    private void refreshVisits() {
        List<CustomerVisitInfo> visits = visitStore.findByCustomer(planId);
        // Guards calls made before onCreateView has built the adapter.
        if (historyAdapter != null) {
            // A non-empty result shows the list. A null or empty result gives the adapter an empty
            // list, so stale rows disappear, and shows the empty view instead.
            if (visits != null && visits.size() > 0) {
                historyList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                historyAdapter.setVisits(visits);
                historyAdapter.notifyDataSetChanged();
            } else {
                historyAdapter.setVisits(new ArrayList<CustomerVisitInfo>());
                historyAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Cancelling the previous toast keeps repeated taps from queueing several messages.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again re-reads the store. Being hidden only clears the shared task
        // flag.
        if (!hidden) {
            refreshVisits();
        } else {
            VisitCodeViewHolder.taskInProgress = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Each resume re-reads the store, so visits saved elsewhere appear.
        refreshVisits();
    }

}
