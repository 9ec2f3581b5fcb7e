/*
 * Shows a patient's visit history in a list and lets the user start a background sync that
 * refreshes it. The list is read from the CompanyStore by patient id on resume and whenever the
 * fragment is shown again. Tapping the update area or the sync action view runs syncCompany on a
 * new thread. It also shows the progress bar, locks portrait orientation and sets syncing. The
 * result comes back as a CountHolder event on the main thread, which clears syncing, releases the
 * orientation lock and may reload the list. The EventBus subscription is kept past onStop while
 * syncing, so that event still arrives.
 */
package com.renriro.ui.fragments.patient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.renriro.adapters.PatientHistoryAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PatientHistoryFragment extends BaseFragment {

    Context context;
    long patientId;
    CompanyStore visitRepository;
    private PatientHistoryAdapter adapter;
    /**
     * Set when a sync starts and cleared only in onMessageEvent. Both click handlers refuse a
     * second sync while it is true, and onStop reads it to decide whether to keep the
     * subscription.
     */
    boolean syncing = false;

    RecyclerView recyclerView;
    ImageView refreshImageView;
    LinearLayout noVisitsLayout;
    ProgressBar progressBar;
    ImageView syncImageView;
    private View rootView;
    private Toast toast;
    private PatientMainFragment patientMainFragment;
    MainActivity mainActivity;
    private FrameLayout updateLayout;
    Animation refreshAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view from an earlier onCreateView is detached from its old parent before the new one
        // is inflated, so it is not left in two hierarchies.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        // If inflation throws, the error is only logged and rootView keeps its earlier value,
        // which is null on the first call.
        try {
            rootView = inflater.inflate(R.layout.patient_history_fragment, container, false);
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }

        context = getActivity();
        mainActivity = ((MainActivity) getActivity());

        // The parent must be a PatientMainFragment. The patient it resolves gives the id used for
        // every sync and history lookup here.
        patientMainFragment = (PatientMainFragment) getParentFragment();
        visitRepository = CompanyStoreFactory.create(context);

        CustomerInfo patient = patientMainFragment.getPatient();
        patientId = patient.getId();
        refreshAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
        // INFINITE keeps the icon spinning for the whole sync; onMessageEvent lowers the count to
        // 0 to stop it.
        refreshAnimation.setRepeatCount(Animation.INFINITE);

        recyclerView = rootView.findViewById(R.id.rvPatientHistory);
        refreshImageView = rootView.findViewById(R.id.ivUpdateHistory);
        noVisitsLayout = rootView.findViewById(R.id.llNoAccomplishedVisits);
        updateLayout = rootView.findViewById(R.id.flUpdateHistory);
        progressBar = rootView.findViewById(R.id.pgrbar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

        // The adapter gets the id of the Company2 returned by the parent's getCustomer, the
        // activity, and the current app user's id.
        String customerId = String.valueOf(patientMainFragment.getCustomer().getId());
        adapter = new PatientHistoryAdapter(context, customerId, mainActivity, mainActivity.getCurrentAppUser().getAppUserId());

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        Drawable refreshDrawable = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_refresh)
                .color(ContextCompat.getColor(context, R.color.white))
                .sizeDp(30);

        refreshImageView.setImageDrawable(refreshDrawable);
        // Starts a sync unless one is running. The steps match the sync action view's handler in
        // onCreateOptionsMenu, so a change to one belongs in both.
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (syncing)
                    showToast(context.getString(R.string.processing_visits_info));
                else {
                    noVisitsLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // Reset because onMessageEvent set the count to 0 when the last sync ended;
                    // without this a second sync would turn the icon only once.
                    refreshAnimation.setRepeatCount(Animation.INFINITE);
                    // syncImageView exists only after the options menu has been built.
                    if (syncImageView != null && refreshAnimation != null)
                        syncImageView.startAnimation(refreshAnimation);

                    refreshImageView.setEnabled(false);
                    // Portrait stays locked for the sync and is released to UNSPECIFIED when the
                    // result event arrives.
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    syncing = true;

                    // syncCompany runs off the main thread, and its end is learned only through
                    // the CountHolder event.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            visitRepository.syncCompany(Long.valueOf(patientId));
                        }
                    }).start();
                }
            }
        });

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history_visits, menu);

        // Uses the context stored by onCreateView. A new sync view is inflated each time the menu
        // is built, and it replaces the one the handlers animate.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        syncImageView = (ImageView) layoutInflater.inflate(R.layout.imageview_sync_rotate, null);

        menu.findItem(R.id.refreshDates).setActionView(syncImageView);
        syncImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (syncing)
                    showToast(context.getString(R.string.processing_visits_info));
                else {
                    noVisitsLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    refreshAnimation.setRepeatCount(Animation.INFINITE);
                    if (syncImageView != null && refreshAnimation != null)
                        syncImageView.startAnimation(refreshAnimation);

                    refreshImageView.setEnabled(false);
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    syncing = true;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            visitRepository.syncCompany(Long.valueOf(patientId));
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription can survive onStop while a sync runs, and EventBus rejects registering
        // the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While a sync is running the subscription is kept so its result event is not missed.
        if (!syncing)
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Clears a subscription that onStop kept for a sync still running.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles the sync result on the main thread. Setting the repeat count to 0 lets the current
     * turn finish and then stops the spin.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CountHolder countHolder) {
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (refreshAnimation != null)
            refreshAnimation.setRepeatCount(0);

        syncing = false;
        // A result that arrives after onStop also ends the subscription kept for it.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            EventBus.getDefault().unregister(this);

        // Only counts of 2 or 0 reload the list and show the updated toast; for any other count
        // the views stay as the click left them.
        if ((countHolder != null && countHolder.getCount() == 2) || countHolder.getCount() == 0) {
            loadVisits();
            showToast(context.getString(R.string.updated));
        }
    }

    /**
     * Reads the visits synchronously on the calling thread. A non-empty result fills the list,
     * while null or empty clears the adapter and shows the empty-history layout. Both branches
     * hide the progress bar, and nothing changes when adapter is null.
     */
    private void loadVisits() {
        List<CustomerVisitInfo> results = visitRepository.findByCustomer(patientId);

        if (adapter != null) {
            if (results != null && results.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                noVisitsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                adapter.setItems(results);
                adapter.notifyDataSetChanged();
            } else {
                adapter.setItems(new ArrayList<CustomerVisitInfo>());
                adapter.notifyDataSetChanged();
                noVisitsLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels the previous toast first, so a repeated tap replaces the message instead of queueing
     * another.
     */
    private void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible, so the list matches the store.
        if (!hidden)
            this.loadVisits();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadVisits();
    }
}
