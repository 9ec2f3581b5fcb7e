/*
 * Lists the current company's notification history in a timeline and swaps to an empty-state view
 * when there are none. Each refresh marks the "notifHistory" items of the session's company as
 * viewed, loads them into the adapter and asks the activity to update its notifications badge. A
 * refresh happens on resume, on a PhaseHolder event delivered on the main thread while the
 * fragment is started, and when the activity reports a different company or user. The session and
 * profile are first taken from the activity in onCreateView and are then replaced by the company
 * listener.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.TimelineAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.Notification2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.notifications.ItemStore;
import com.brarinix.zoemob.api.notifications.ItemStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationsHistoryFragment extends BaseFragment {

	private MainActivity activity;
	private Context context;

	private View rootView;
	private TimelineAdapter historyAdapter;
	private ItemStore notificationStore;
	private RecyclerView historyView;
	private LinearLayout emptyView;
	
	private Company2 session;
	private PanelAccess profile;

	// SETUP
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// A view kept from an earlier call is detached from its old parent before the field is
		// overwritten by a fresh inflation.
		if (this.rootView != null) {

			ViewGroup parent = (ViewGroup) this.rootView.getParent();
			if (parent != null) {

				parent.removeView(this.rootView);
			}
		}

		try {
			this.rootView = inflater.inflate(R.layout.notifications_history_fragment, container, false);
		} catch (InflateException ie) {

			Logger.error(NotificationsHistoryFragment.this.getClass().getSimpleName(), "Error to inflating xml fragment");
		}
	    this.context = getActivity();
	    this.activity = (MainActivity) getActivity();

		// These starting values are what the company listener compares against and what
		// loadNotifications uses to pick the company.
		this.profile = this.activity.getCurrentAppUser();
		this.session = this.activity.getCurrentCompany();
		
		ImageView ivHistoryIcon = this.rootView.findViewById(R.id.ivHistoryIcon);
        IconicsDrawable iconicsDrawable = new IconicsDrawable(this.context).icon(GoogleMaterial.Icon.gmd_announcement)
                .colorRes(R.color.primary).sizeDp(55).paddingDp(15);
		ivHistoryIcon.setImageDrawable(iconicsDrawable);
		
		this.emptyView = this.rootView.findViewById(R.id.llNoHistory);
		
		this.historyView = this.rootView.findViewById(R.id.rvHistory);
	    this.historyView.setLayoutManager(new LinearLayoutManager(this.context));

		// The adapter starts with no items; refreshList fills it.
		this.historyAdapter = new TimelineAdapter(this.activity, null);
		this.historyView.setAdapter(this.historyAdapter);

        // Registers historyListener with the activity under this class's simple name, so company
        // changes reach this fragment.
        this.activity.registerCompanyListener(NotificationsHistoryFragment.this.getClass().getSimpleName(), this.historyListener);

 		return this.rootView;
	}
	@Override
	protected Bundle buildState() { return null; }

	// REST
	@Override
	public void onResume() {
		super.onResume();

		this.refreshList(false);
		
		// Marks this screen's entry as selected in the activity's drawer.
		this.activity.selectDrawerItem(10012L);
	}
	@Override
	public void onStart() {
		super.onStart();

		// Paired with the removal in onStop(), so onEvent fires only between the two calls.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * REFRESH METHODS
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PhaseHolder holder) {
		// Passes true, unlike the resume and company-change refreshes, which pass false to the
		// badge update.
		this.refreshList(true);
	}

	public void refreshList(boolean showNotification) {

		// Returns early when called before onCreateView has built the adapter and views.
		if (this.historyAdapter == null) { return; }
		
		List<Notification2> results = this.loadNotifications();
		this.historyAdapter.setItems(results);
		
		// Show empty message or list
		if (results != null && results.size() > 0) {
			
			this.emptyView.setVisibility(View.GONE);
			this.historyView.setVisibility(View.VISIBLE);
			
		} else {

			this.historyView.setVisibility(View.GONE);
			this.emptyView.setVisibility(View.VISIBLE);
		}

		this.activity.updateNotificationsBadge(showNotification);
	}

	// MODELS
	private List<Notification2> loadNotifications() {

		// The store is created on the first load and reused after that.
		if (this.notificationStore == null) {

			this.notificationStore = ItemStoreFactory.create(this.context);
		}

		// Items are marked viewed on every load, before they are read, so each resume or refresh
		// counts as viewing them.
		this.notificationStore.markViewed("notifHistory", this.session.getCompanyForeignId());

		return this.notificationStore.getItems("notifHistory", this.session.getCompanyForeignId());
	}

	// LISTENERS
	private MainActivity.CompanyChangeListener historyListener = new MainActivity.CompanyChangeListener() {

		@Override
		public void onCompanyChanged(Company2 company, PanelAccess profile) {

			// Reloads only when the company id or the user id differs from the stored pair;
			// otherwise the call does nothing. The stored pair is replaced first, so the reload
			// reads the new company's items.
			if (NotificationsHistoryFragment.this.session.getCompanyForeignId() != company.getCompanyForeignId()
					|| NotificationsHistoryFragment.this.profile.getAppUserId() != profile.getAppUserId()) {

				NotificationsHistoryFragment.this.session = company;
				NotificationsHistoryFragment.this.profile = profile;

				NotificationsHistoryFragment.this.refreshList(false);
			}
		}
	};
}
