/*
 * Shows a two-page pager, with a dashboard or salesman page first and planned visits second, plus
 * a button that opens an options dialog. The selected page is carried across view recreation,
 * resume and back presses through the static pagerPosition. A page-change listener records every
 * selection in pagerPosition. The saved "currentPagerItem", a stored "mainPagerPosition" setting
 * and the activity's intent extras can each move the pager when the view is built or resumed.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renriro.app.BaseFragment;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.renriro.ui.dialogs.FabOptionsDialog;
import com.github.clans.fab.FloatingActionButton;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

import java.util.List;

/**
 * Hosts a two-page ViewPager and the options FAB. The pager, its adapter and the last selected
 * page are static, so setPagerItem and getPagerPosition work from other classes without an
 * instance. That static state refers to the most recently created view until its fragment is
 * destroyed; setPagerItem then only records the page for the next view.
 */
public class MainFragment extends BaseFragment  {
	
	private Context context;
	private MainActivity activity;
	
	private View rootView;
	
	private ZmApplication app;
	private SettingsStore settings;
	
	private static ViewPager pager;
	/**
	 * Defaults to 0, the first page, and is written by the page listener, by restores and by
	 * setPagerItem when no pager exists.
	 */
	private static int pagerPosition = 0;
	private static MainPagerAdapter pagerAdapter;
	
	private FloatingActionButton fabOptions;
	
	// SETUP
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
	    this.rootView = inflater.inflate(R.layout.main_fragment, container, false);
	    this.context = getActivity();
	    this.activity = (MainActivity) getActivity();

	    this.app = (ZmApplication) this.context.getApplicationContext();
	    this.settings = SettingsFactory.create(this.context);

	    setHasOptionsMenu(false);
	    
	    // With options-menu participation turned off, the activity rebuilds its menu without this
	    // fragment's items.
	    activity.invalidateOptionsMenu();
	    
	    // ViewPager
	    MainFragment.pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
		MainFragment.pager = (ViewPager) this.rootView.findViewById(R.id.vPager);
		MainFragment.pager.setAdapter(MainFragment.pagerAdapter);

		// getInt returns 0 when the key is absent. A saved -1, written when no pager existed,
		// fails the non-negative check and leaves the position untouched.
		if (savedInstanceState != null && savedInstanceState.size() > 0) {

			Integer currentPagerItem = savedInstanceState.getInt("currentPagerItem");

			Boolean isUsable = currentPagerItem != null;
			isUsable &= currentPagerItem >= 0;

			if (isUsable & MainFragment.pager != null) {
				
				MainFragment.pager.setCurrentItem(currentPagerItem);
				MainFragment.pagerPosition = currentPagerItem;
			}
		}

	    // FAB
		this.fabOptions = this.rootView.findViewById(R.id.fabOptions);
		this.fabOptions.setOnClickListener(this.fabClickListener);

		// This runs after the restore, so a position restored here or set earlier through
		// setPagerItem is shown. It also runs before the listener is added, so this call is not
		// recorded again.
		MainFragment.pager.setCurrentItem(MainFragment.pagerPosition);
		MainFragment.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		    @Override
		    public void onPageScrolled(int arg0, float arg1, int arg2) {
		    }
			@Override
			public void onPageSelected(int arg0) {
				// Every selection, by swipe or by code, is recorded so that getPagerPosition and
				// the next view start from it.
				MainFragment.pagerPosition = arg0;
			}
	    });

        return this.rootView;
	}
    @Override
    protected Bundle buildState() { return null; }

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the static pager and adapter, which hold this view and activity, only if they
		// still belong to this fragment's view.
		if (this.rootView != null && MainFragment.pager == this.rootView.findViewById(R.id.vPager)) {
			MainFragment.pager = null;
			MainFragment.pagerAdapter = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreateView, so a saved non-negative page overwrites
		// pagerPosition once more. It does not move the pager that is already built.
		if (savedInstanceState != null && savedInstanceState.containsKey("currentPagerItem")) {

			int currentPagerItem = savedInstanceState.getInt("currentPagerItem", -1);

			if (currentPagerItem >= 0) {

				MainFragment.pagerPosition = currentPagerItem;
			}
		}
	}

	// REST
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.context = context;
		this.activity = (MainActivity) this.getActivity();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// -1 marks that there was no pager, and both restore paths reject it.
		outState.putInt("currentPagerItem", MainFragment.pager != null ? MainFragment.pager.getCurrentItem() : -1);
		super.onSaveInstanceState(outState);
	}
	/**
	 * Without a pager the position is kept for the next view.
	 */
	public static void setPagerItem(final int position) {
		if (MainFragment.pager != null) {

			MainFragment.pager.setCurrentItem(position);
		} else {
			MainFragment.pagerPosition = position;
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		GeneralHelper.hideKeyboardFromActivity(MainFragment.this.activity);

		// The stored position is a one-shot request. It is applied and then deleted only when a
		// pager exists and the value is non-negative; otherwise it stays for a later resume.
		String newPagerPosition = this.settings.getValue("mainPagerPosition");

		if (!TextUtils.isEmpty(newPagerPosition)) {

			int pagerPosition = Integer.valueOf(newPagerPosition);
			if (MainFragment.pager != null && pagerPosition >= 0) {

				MainFragment.pager.setCurrentItem(pagerPosition);

				this.settings.delete("mainPagerPosition");
			}
		}

		// Get the intent that started this Activity
		Intent intent = this.activity.getIntent();

		if (intent != null) {

			// Each extra is removed before acting on it, so a later resume with the same intent
			// does not repeat the navigation.
			if (intent.hasExtra("goToScheduleVisit")) {

				intent.removeExtra("goToScheduleVisit");

				// Create new visit
				Intent newIntent = new Intent(this.activity, ScheduleVisit.class);
				Bundle args = new Bundle();
				args.putLong("appUserId", ((MainActivity) this.activity).getCurrentAppUser().getAppUserId());
				newIntent.putExtras(args);
				this.activity.startActivityForResult(newIntent, 1090);
			}

			if (intent.hasExtra("goToPlannedVisitsList")) {

				intent.removeExtra("goToPlannedVisitsList");

				if (MainFragment.pager != null) {

					// Page 1 is the planned visits page created by the adapter.
					MainFragment.pager.setCurrentItem(1);
				}
			}

		}
	}
	public static int getPagerPosition() {
		return MainFragment.pagerPosition;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// The current page's fragment gets a user-visible hint that is the opposite of hidden.
		// Without both an adapter and a pager nothing is changed.
		Fragment fragment = null;

		if (MainFragment.pagerAdapter != null && MainFragment.pager != null) {
			fragment = MainFragment.pagerAdapter.getItem(MainFragment.pager.getCurrentItem());
		}

		if (!hidden) {

			if (fragment != null) {
				fragment.setUserVisibleHint(true);
			}
		} else {
			if (fragment != null) {
				fragment.setUserVisibleHint(false);
			}
		}
	}
	// Steps the pager back one page; true when already on the first page
	@Override
	public boolean isRetainingState() {

	    // Without a pager this counts as the first page and returns true. For example, from page 1
	    // the pager animates to page 0 and the method returns false.
	    int currentPagerItem = MainFragment.pager != null ? MainFragment.pager.getCurrentItem() : 0;

	    if (currentPagerItem > 0) { MainFragment.pager.setCurrentItem(currentPagerItem - 1, true); }

		return currentPagerItem == 0;
	}

	// UTIL
	public class MainPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Kept so getItem can search the fragments this manager already holds before it creates a
		 * new one.
		 */
		private FragmentManager fragmentManager;
		
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);

			this.fragmentManager = fm;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			
			Fragment output = null;

			// Get from fragment manager

			List<Fragment> fragments = this.fragmentManager.getFragments();
			if (fragments != null) {

				// FragmentPagerAdapter tags the fragments it adds as
				// "android:switcher:<viewId>:<position>". Matching that tag returns the live page
				// fragment instead of a new instance.
				String strTag = "android:switcher:" + MainFragment.pager.getId() + ":" + position;

				for (Fragment fragment : fragments) {

					if (fragment.getTag().equalsIgnoreCase(strTag)) {

						output = fragment;
					}
				}
			}

			// Or get from new
			
			if (output == null) {
				
				// For page 0 the fragment type depends on whether the user is a salesman. Any
				// position outside 0 to 1 yields null.
				switch(position) {
					case 0: {
						
						if (ZmApplication.isSalesMan(MainFragment.this.context)) {
							
							output = SalesManFragment.newInstance();
						} else {
							
							output = Dashboard.newInstance();
						}
						break;
					}
					case 1: {
						output = PlannedVisitsFragment.newInstance();
						break;
					}
					default: {
						output = null;
						break;
					}
				}
			}

			return output;
		}
	}
	
	// FAB
	
	public View.OnClickListener fabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showOptionsDialog();
		}
	};
	public void showOptionsDialog() {
		FabOptionsDialog dialog = new FabOptionsDialog(this.activity);
		dialog.disableEmailVisit(false);
		dialog.show(getParentFragmentManager(), "mainOptionsDialog");
	}

	/**
	 * From any later page this jumps straight to page 0. From page 0, or with no pager, it
	 * finishes the activity. For example, on page 1 the first back press shows page 0 and the
	 * second one finishes.
	 */
	public void handleBackPressed() {

		if (MainFragment.pager == null) {
			this.activity.finish();
			return;
		}

		if (MainFragment.pager.getCurrentItem() > 0) {
			MainFragment.pager.setCurrentItem(0);
		} else {
			this.activity.finish();
		}
	}
}
