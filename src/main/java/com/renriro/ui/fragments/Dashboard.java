/*
 * Builds the dashboard home screen: today's customer counts from the local planned-visit store, a
 * weekly summary cached in settings, navigation buttons into MainActivity screens and, for users
 * with the map flag, a map of the account's latest readings. onCreateView reads the current user
 * and company from MainActivity and builds the views, and the company listener rebuilds them when
 * either changes. onResume requests the weekly summary, throttled to once per 240 seconds, then
 * reads notification extras left on the activity intent to route to check-in or check-out screens,
 * starting a background sync first when the visit is not stored locally. Sync results come back
 * through EventBus subscribers, active only between onStart and onStop, and through visitHandler;
 * these store values, dismiss the progress dialog and open the target fragment.
 */
package com.renriro.ui.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renriro.app.BaseFragment;
import com.renriro.app.login.LoginPathHolder;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.Live;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.WebViewSupportActivity;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account.ZmTokenLogin;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.engine.VisitsState;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.position.PositionReporter;
import com.brarinix.zoemob.api.position.PositionReporterFactory;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverview;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Dashboard extends BaseFragment {
	
	//region Fields
		
	public static Dashboard newInstance() {
		Dashboard dashboard = new Dashboard();
		return dashboard;
	}
	
	@Override
	public final boolean isRetainingState() {
		// Together with buildState returning null, no Bundle state is kept for this fragment, so
		// every shown value is rebuilt from the stores and settings when the view is created or
		// resumed.
		return false;
	}
	
	@Override
	protected final Bundle buildState() {
		return null;
	}
	
	/**
	 * Holds the hosting activity, set in onCreateView; every store, toast, dialog and icon here is
	 * built from it, so nothing that uses it may run before onCreateView.
	 */
	Context							context;
	private DeviceStatisticLogger 	tracker;
	private FirebaseAnalytics 		analytics;
	private View 					rootView;
	
	private MainActivity 			mainActivity;
	private MainFragment 			mainFragment;
	private SettingsStore 			prefs;
	/**
	 * Used only to request the week summary; the VisitsState subscriber is what stores the
	 * resulting numbers and the weekSummaryLastSync time that these requests are throttled
	 * against.
	 */
	private PositionReporter 		weekSummaryService;
	private AppUserStore 				appUsersRepo;
	private ReadingStore 			locationRepo;
	PlannedVisitStore 				plannedVisitManager;
	/**
	 * Despite its type this store is what syncRange and syncCompanyById are called on, both from
	 * worker threads.
	 */
	CompanyStore 					visitManager;
	private PanelAccess 			appUser;
	private Company2 				company;
	/**
	 * Fixed once in onCreateView, so refreshVisitCounts counts the day the view was created, not
	 * necessarily the current day if the fragment lives past midnight.
	 */
	private Calendar 				calendar;
	/**
	 * Created lazily by showProgress and reused; the same instance is shown and dismissed across
	 * syncs.
	 */
	private ProgressDialog 			progressDialog;
	
	private GoogleMap					googleMap;
	private SupportMapFragment			mapFragment;
	/**
	 * Stays false until the first global layout of the map frame; updateMapMarkers draws nothing
	 * before that, so markers are never placed on an unmeasured map.
	 */
	private boolean						mapLaidOut = false;
	private CardView 					mapCard;
	private FrameLayout 				mapFrame;
	private FrameLayout 				mapClickableFrame;
	
	private LinearLayout btnTodayVisits, btnPerformance, btnHistory, btnPortfolio, btnDatePlanned, btnSupport;
	private CardView onboardCard;
	private TextView customersVisitedText, scheduledCustomersText, plannedVisitsText, visitsMadeText, canceledVisitsText, avgTimeText, todayVisitsText;
	private ImageView todayVisitsIcon;
	
	/**
	 * Static, so ids already routed from notification extras stay marked for the whole process,
	 * across fragment instances; a later resume with the same extras skips them. Keys are the long
	 * ids cut to int, so 4294967297L and 1L share the key 1.
	 */
	private static SparseBooleanArray handledCustomerIds = new SparseBooleanArray();
	private static SparseBooleanArray handledPlannedVisitIds = new SparseBooleanArray();
	private static SparseBooleanArray handledAccomplishedVisitIds = new SparseBooleanArray();

	private ZmApplication app;
	
	/**
	 * Reloads only when the company id or app user id differs from the stored one; it reads the
	 * old company and appUser fields, so both must already be set, which onCreateView does before
	 * registering this listener.
	 */
	private MainActivity.CompanyChangeListener accountChangeListener = new MainActivity.CompanyChangeListener() {
		@Override
		public final void onCompanyChanged(Company2 currentCompany, PanelAccess appUser) {

			if (!(company.getId() == currentCompany.getId() && Dashboard.this.appUser.getAppUserId() == appUser.getAppUserId())) {
				company = currentCompany;
				Dashboard.this.appUser = appUser;
				initViews();
				showStoredSummary();
				refreshVisitCounts();
			}
		}
	};
	
	/**
	 * Guards the phase 3/4 sync in onEvent(PhaseHolder) so only one such worker starts at a time.
	 */
	boolean visitsSyncPending = true;
	/**
	 * Set on the worker thread by the phase 3/4 full sync and consumed by the next CountHolder
	 * event, which then opens screen 10003 instead of doing its normal handling.
	 */
	boolean goToVisitsPending = false;
	
	//endregion
	
	//region Lifecycle
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		
		context = getActivity();
		app = (ZmApplication) context.getApplicationContext();
		
		// Both casts assume this fragment is hosted by MainActivity; the parent fragment can be
		// null, which newTaskClickListener checks before use.
		mainActivity = (MainActivity) getActivity();
		mainFragment = (MainFragment) getParentFragment();
		
		weekSummaryService = PositionReporterFactory.create(context);
		prefs = SettingsFactory.create(context);
		plannedVisitManager = PlannedVisitStoreFactory.create(context);
		visitManager = CompanyStoreFactory.create(context);
		locationRepo = ReadingStoreFactory.create(context);
		appUsersRepo = AppUserStoreFactory.create(context);
		
		analytics = FirebaseAnalytics.getInstance(getContext());
		tracker = new DeviceStatisticLogger(getContext());
		tracker.logEvent("DashboardFragment", "Opened", "");
		analytics.logEvent("dashboardScreen_actSelf__A__open", null);
		
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// Must be set before initViews, because initMap reads the app user's map flag and the
		// company listener compares against these fields.
		this.appUser = mainActivity.getCurrentAppUser();
		this.company = mainActivity.getCurrentCompany();
		
		initViews();

		// Registered after the first initViews so a company change cannot rebuild views before
		// rootView and the fields exist.
		mainActivity.registerCompanyListener(getClass().getSimpleName(), accountChangeListener);
		
		return rootView;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// Runs first on every resume, but shouldSyncWeekSummary skips the request if the last
		// stored summary is 240 seconds old or newer.
		syncWeekSummary();
		
		// The activity's launch intent carries the notification extras; routing consumes them by
		// clearing them and blanking the action so a later resume does not route again.
		Intent intent = getActivity().getIntent();
		
		// Each break handleExtras leaves the routing block and falls through to the count and
		// summary refresh at the end of the method.
		handleExtras:
		if (intent != null) {
			
			Bundle extras = intent.getExtras();
			
			// No extras is the common case: refresh and return, which matches what the end of the
			// method does.
			if(extras == null || extras.size() <= 0) {
				refreshVisitCounts();
				showStoredSummary();
				return;
			}
				
			if(extras.containsKey("goToQuizzes")) {
				extras.clear();
				mainActivity.openScreen(10007L);
			} else if(extras.containsKey("goToTasksVisit")) {
				// Missing key yields -1, which fails the > 0 test, so no fragment opens and the
				// extras stay untouched.
				Long visitId = extras.getLong("goToTasksVisit", -1);
				if(visitId != null && visitId > 0) {
					intent.removeExtra("goToTasksVisit");
					extras.clear();
					mainActivity.getIntent().setAction("");
					
					Bundle bundle = new Bundle();
					bundle.putLong("id", visitId);
					bundle.putBoolean("goToTasks", true);
					CheckoutMainFragment checkoutMainFragment = new CheckoutMainFragment();
					checkoutMainFragment.readArguments(bundle);
					mainActivity.showFragment(checkoutMainFragment);
				}
			} else {
				if(extras.containsKey("zfPlannedVisitId")) {
					
					Long visitId = extras.getLong("zfPlannedVisitId", -1);
					
					// An id of 0 or below cannot be looked up, so its notification is cancelled
					// and the extras dropped without routing.
					if(visitId == null || visitId <= 0) {
						cancelNotification(visitId);
						extras.clear();
						mainActivity.getIntent().setAction("");
						break handleExtras;
					}
					
					// Already routed once in this process, so the extras are left as they are and
					// only the refresh at the end runs.
					if(handledPlannedVisitIds != null && handledPlannedVisitIds.get(visitId.intValue())) {
						break handleExtras;
					}
					
					// Marked before the lookup, so even when a background sync is started below, a
					// second resume does not start another one for the same id.
					handledPlannedVisitIds.put(visitId.intValue(), true);
					
					Visit plannedVisit = PlannedVisitStoreFactory.create(context).getCurrent(visitId);
	    			
	    			// Not in the local store: the progress dialog stays up while a worker syncs
	    			// this one visit, and visitHandler dismisses it and opens check-in once the
	    			// result arrives.
	    			if(plannedVisit == null || plannedVisit.getRowId() <= 0) {
	    				extras.clear();
	    				mainActivity.getIntent().setAction("");
	    				cancelNotification(visitId);
	    				showProgress(true);
	    				
	    				new Thread(new Runnable() {
	    					@Override
	    					public void run() {
	    						plannedVisitManager.syncVisitById(visitId, visitHandler);
	    					}
	    				}).start();
	    				
	    				break handleExtras;
	    			}
	    			
					// Both checks read the same extras object, so when the check-in branch runs
					// its clear() makes the checkout test below fail; check-in wins if both keys
					// are present.
					if(extras.containsKey("goToCheckinFragment")) {
						extras.clear();
						mainActivity.getIntent().setAction("");
						Bundle bundle = new Bundle();
						bundle.putLong("plannedVisitForeignId", visitId);
						CheckinFragment checkinFragment = new CheckinFragment();
						CheckinFragment.readArguments(bundle);
						mainActivity.showFragment(checkinFragment);
					}
					
					if(extras.containsKey("goToCheckoutFragment")) {
						extras.clear();
						mainActivity.getIntent().setAction("");
						Bundle bundle = new Bundle();
						bundle.putLong("plannedVisitForeignId", visitId);
						CheckoutFragment action = new CheckoutFragment();
						CheckoutFragment.loadVisitIds(bundle);
						mainActivity.showFragment(action);
					}
					
				} else if(extras.containsKey("zfCustomerId")) {
					// Same validation and once-per-process marking as the planned visit branch,
					// but there is no local lookup and only check-in is offered.
					Long customerId = extras.getLong("zfCustomerId", -1);
					
					if(customerId == null || customerId <= 0) {
						cancelNotification(customerId);
						extras.clear();
						mainActivity.getIntent().setAction("");
						break handleExtras;
					}
					
					if(handledCustomerIds != null && handledCustomerIds.get(customerId.intValue())) {
						break handleExtras;
					}
					
					handledCustomerIds.put(customerId.intValue(), true);
					
					if(extras.containsKey("goToCheckinFragment")) {
						extras.clear();
						mainActivity.getIntent().setAction("");
						Bundle bundle = new Bundle();
						bundle.putLong("customerForeignId", customerId);
						CheckinFragment checkinFragment = new CheckinFragment();
						CheckinFragment.readArguments(bundle);
						mainActivity.showFragment(checkinFragment);
					}
				} else if(extras.containsKey("zfAccomplishedVisitId")) {
					Long accomplishedVisitId = extras.getLong("zfAccomplishedVisitId", -1);
					if(accomplishedVisitId == null || accomplishedVisitId <= 0) {
						cancelNotification(accomplishedVisitId);
						extras.clear();
						mainActivity.getIntent().setAction("");
						break handleExtras;
					}
					
					if(handledAccomplishedVisitIds != null && handledAccomplishedVisitIds.get(accomplishedVisitId.intValue())) {
						break handleExtras;
					}
					
					handledAccomplishedVisitIds.put(accomplishedVisitId.intValue(), true);
					// Looked up with getNext rather than getCurrent, and a missing visit is synced
					// through syncCompanyById; the CountHolder subscriber then dismisses the
					// progress dialog and routes using the count it carries.
					Visit accomplishedVisit = PlannedVisitStoreFactory.create(context).getNext(accomplishedVisitId);
	    			if(accomplishedVisit == null || accomplishedVisit.getRowId() <= 0) {
	    				extras.clear();
	    				mainActivity.getIntent().setAction("");
	    				cancelNotification(accomplishedVisitId);
	    				showProgress(true);
	    				new Thread(new Runnable() {
	    					@Override
	    					public void run() {
	    						visitManager.syncCompanyById(accomplishedVisitId);
	    					}
	    				}).start();
	    				break handleExtras;
	    			}
	    			// An accomplished visit cannot be checked in again, so this request only
	    			// cancels the notification and shows the visit-missing toast.
	    			if(extras.containsKey("goToCheckinFragment")) {
	    				cancelNotification(accomplishedVisitId);
						extras.clear();
						mainActivity.getIntent().setAction("");
						Toast toast = Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT);
						toast.show();
						break handleExtras;
					}
					if(extras.containsKey("goToCheckoutFragment")) {
						extras.clear();
						mainActivity.getIntent().setAction("");
						Bundle bundle = new Bundle();
						bundle.putLong("accomplishedId", accomplishedVisitId);
						CheckoutFragment checkoutFragment = new CheckoutFragment();
						CheckoutFragment.loadVisitIds(bundle);
						mainActivity.showFragment(checkoutFragment);
					}
				} else if(extras.containsKey("zfPlannedWaitVisitId")) {
					// Unlike the branches above, this id is neither validated nor marked as
					// handled, and it is passed on under the key plannedVisitId.
					Long plannedWaitVisitId = extras.getLong("zfPlannedWaitVisitId", -1);
					if(extras.containsKey("goToCheckinFragment")) {
						extras.clear();
						mainActivity.getIntent().setAction("");
						Bundle bundle = new Bundle();
						bundle.putLong("plannedVisitId", plannedWaitVisitId);
						CheckinFragment checkinFragment = new CheckinFragment();
						CheckinFragment.readArguments(bundle);
						mainActivity.showFragment(checkinFragment);
					}
				}
				
				// Clearing ...
				if(extras != null) {
					extras.clear();
					mainActivity.getIntent().setAction("");
				}
			}
		}
		
		// Counts and summary are redrawn after every routing path except the early return above,
		// which does the same itself.
		refreshVisitCounts();
		showStoredSummary();
		
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// Subscribers here only receive events while the fragment is started; events posted after
		// onStop, such as a sync finishing in the background, are not delivered to it.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	//endregion

	//region Initialization
	
	private void initViews() {
		
		// Also called on company change; the same rootView is searched again, so click listeners
		// and button visibility are reset for the new user.
		btnTodayVisits = rootView.findViewById(R.id.btnTodayVisits);
		btnPerformance = rootView.findViewById(R.id.btnPerformance);
		btnHistory = rootView.findViewById(R.id.btnHistory);
		btnPortfolio = rootView.findViewById(R.id.btnPortfolio);
		btnDatePlanned = rootView.findViewById(R.id.btnDatePlanned);
		btnSupport = rootView.findViewById(R.id.btnSupport);
		
		onboardCard = rootView.findViewById(R.id.cvOnboard);
		
		customersVisitedText = rootView.findViewById(R.id.tvCustomersVisited);
		scheduledCustomersText = rootView.findViewById(R.id.tvScheduledCustomers);
		plannedVisitsText = rootView.findViewById(R.id.tvPlannedVisits);
		visitsMadeText = rootView.findViewById(R.id.tvVisitsMade);
		canceledVisitsText = rootView.findViewById(R.id.tvCanceledVisits);
		avgTimeText = rootView.findViewById(R.id.tvAvgTime);
		todayVisitsText = rootView.findViewById(R.id.tvTodayVisits);
		
		ImageView historyIcon = rootView.findViewById(R.id.ivHistory);
		ImageView portfolioIcon = rootView.findViewById(R.id.ivPortfolio);
		ImageView datePlannedIcon = rootView.findViewById(R.id.ivDatePlanned);
		ImageView supportIcon = rootView.findViewById(R.id.ivSupport);
		ImageView performanceIcon = rootView.findViewById(R.id.ivPerformance);
		todayVisitsIcon = rootView.findViewById(R.id.ivTodayVisits);
		
		historyIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_event_available).colorRes(R.color.btn_color_secondary_icon).sizeDp(25).paddingDp(3));
		portfolioIcon.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_briefcase).colorRes(R.color.btn_color_secondary_icon).sizeDp(25).paddingDp(3));
		datePlannedIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_date_range).colorRes(R.color.btn_color_secondary_icon).sizeDp(25).paddingDp(3));
		supportIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_help).colorRes(R.color.btn_color_secondary_icon).sizeDp(25).paddingDp(3));
		performanceIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_assessment).colorRes(R.color.btn_color_secondary_icon).sizeDp(25).paddingDp(3));
		
		// btnTodayVisits gets its final listener from updateTodayButton, which swaps it depending
		// on whether today has scheduled visits.
		btnTodayVisits.setOnClickListener(navigationClickListener);
		btnPerformance.setOnClickListener(navigationClickListener);
		btnHistory.setOnClickListener(navigationClickListener);
		btnPortfolio.setOnClickListener(navigationClickListener);
		btnDatePlanned.setOnClickListener(navigationClickListener);
		btnSupport.setOnClickListener(navigationClickListener);
		
		// Exactly one of the two buttons is shown: support for an active app user, date planned
		// otherwise.
		boolean visibility = mainActivity.isAppUserActive();
		
		if(visibility) {
			btnDatePlanned.setVisibility(View.GONE);
			btnSupport.setVisibility(View.VISIBLE);
		} else {
			btnSupport.setVisibility(View.GONE);
			btnDatePlanned.setVisibility(View.VISIBLE);
		}
		
		initMap();
		
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(LoginPathHolder holder) {
		// Only logs the path; the onboarding listener posts these events, and this subscriber does
		// not act on them.
		Logger.debug(getClass().getName(), "onMessageEvent: OnboardValueChanged - path: " + holder.getPath().toString());
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PhaseHolder msg) {
		// PhaseHolder has two subscribers in this class, so each event also reaches
		// onMessageEvent(PhaseHolder), which acts only on phase 1.
		if(msg.getPhase() == 3 || msg.getPhase() == 4) {
			// Acts only once after a finished-visit notification synced the planned visits. The
			// flag is cleared here on the main thread and set back to true by the worker once it
			// runs. Another phase 3 or 4 event arriving before then does not start a second sync.
			if(mainActivity.takeSyncCheckins() && visitsSyncPending) {
				visitsSyncPending = false;					
				final boolean fullSync = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						visitsSyncPending = true;
						
						if(!fullSync) {
							PlannedVisitStoreFactory.create(context).syncAll();
							return;
						}
						
						goToVisitsPending = true;
						
						// The range is 10 * 86400 = 864000 seconds each side of now, covering ten
						// days back and ten days ahead.
						int startDate = CommonUtils.currentSeconds() - (10 * 86400);
						int endDate = CommonUtils.currentSeconds() + (10 * 86400);
						
						CompanyStoreFactory.create(context).syncRange(startDate, endDate);
					}
				}).start();
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CodeHolder holder) {
		
		if(holder == null) return;
				
		// Index 3 is the only value that triggers a marker redraw; every other index is ignored.
		if(holder.getIndex() == 3) {
			updateMapMarkers();
		}
	}
	
	//endregion
	
	//region Map
	
	private void initMap() {
		
		mapCard = rootView.findViewById(R.id.cvMap);
		
		Logger.debug("JonasDashboard", "appUserSelected.hasMapAccess(): " + appUser.hasFlag("allowColleaguesMapAccess"));
		
		// Without the flag the map card is hidden and getMapAsync is never called, so googleMap
		// stays null and updateMapMarkers always returns at once.
		if(!appUser.hasFlag("allowColleaguesMapAccess")) {
			mapCard.setVisibility(View.GONE);
			return;
		}
		
		mapCard.setVisibility(View.VISIBLE);
		
		mapFrame = rootView.findViewById(R.id.flMap);
		mapClickableFrame = rootView.findViewById(R.id.flMapClickable);
		
		// The map fragment is declared in the layout, so it is found through the child fragment
		// manager rather than created here.
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mfMap);
		mapFragment.getMapAsync(mapReadyCallback);
		
		// Removing first keeps a repeated initMap, after a company change, from stacking a second
		// copy of the same layout listener.
		mapFrame.getViewTreeObserver().removeOnGlobalLayoutListener(mapLayoutListener);
		mapFrame.getViewTreeObserver().addOnGlobalLayoutListener(mapLayoutListener);
		
		mapClickableFrame.setOnClickListener(navigationClickListener);
		
	}
	
	/**
	 * The first layout pass only sets mapLaidOut; each later pass redraws all markers, because the
	 * listener is never removed.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener mapLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if(!mapLaidOut) {
				mapLaidOut = true;
			} else {
				updateMapMarkers();
			}
		}
	};
	
	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		
		@Override
		public final void onMapReady(GoogleMap map) {
			
			googleMap = map;
			
			// 25 dp of top padding shifts the map's centre and controls below that strip of the
			// card.
			googleMap.setPadding(0, GeneralHelper.dpToPx(25, context), 0, 0);
			
			// Markers only appear here if the layout already happened; otherwise the next layout
			// pass draws them.
			updateMapMarkers();
			
		}

	};
	
	/**
	 * Clears every marker and rebuilds them from the account's app users, so there is no
	 * incremental marker update.
	 */
	private void updateMapMarkers() {
		if(googleMap == null) return;
		if(!mapLaidOut) return;
		
		googleMap.clear();
		
		BitmapDescriptor markerBitmap;
		// Stays at (0,0) when the current user has no reading, so the camera then centres on that
		// point.
		LatLng myLocation = new LatLng(0,0);
		LatLng markerLatLng;
		Location location;
		
		List<PanelAccess> appUsers = appUsersRepo.listByAccount(company.getAccountId());
		Reading2 reading;
		for(PanelAccess appUser : appUsers) {
			// Readings are keyed by the customer id as text, for example 42 becomes "42"; users
			// without a reading or location get no marker.
			reading = locationRepo.getReading(appUser.getCustomerId() + "");
			if(reading == null) continue;
			location = reading.getLocation();
			if(location == null) continue;
			markerBitmap = BitmapDescriptorFactory.fromBitmap(GeneralHelper.createTimeMarkerBitmap(context, appUser, reading));
			markerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			int ownMarker = 0;
			// The current user's marker is found by equal device id and gets 1 instead of 0 in its
			// options.
			if (appUser.getCustomerId() - this.appUser.getCustomerId() == 0) {
				myLocation = markerLatLng;
				ownMarker = 1;
			}
			googleMap.addMarker(new MarkerOptions()
			.icon(markerBitmap)
			.position(markerLatLng)
			.anchor(0.5f, 0.95f)
			.zIndex(ownMarker)
			);
		}
		
		try {
			// Zoom 15 around the current user's position; a failing camera move is only logged,
			// leaving the markers in place.
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(myLocation, 15);
			googleMap.moveCamera(cu);
		} catch(Exception ex) {
			Logger.debug(getClass().getName(), "Error to moveCamera(cu)");
		}
	}
	
	//endregion
	
	//region Reload data
	
	private static int[] getWeekRange() {
		Calendar now = GregorianCalendar.getInstance(Locale.getDefault());
		// With Sunday as the first day, setting DAY_OF_WEEK stays inside the Sunday to Saturday
		// week that contains today; for a Wednesday the range runs from the previous Sunday
		// 00:00:00 to the coming Saturday 23:59:59.
		now.setFirstDayOfWeek(Calendar.SUNDAY);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.clear(Calendar.MINUTE);
		now.clear(Calendar.SECOND);
		now.clear(Calendar.MILLISECOND);
		int currentDay = now.getFirstDayOfWeek();
		now.set(Calendar.DAY_OF_WEEK, currentDay);
		int first = CommonUtils.calendarToSeconds(now);
		now.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, 59);
		now.set(Calendar.SECOND, 59);
		int last = CommonUtils.calendarToSeconds(now);
		return new int[] {first, last};
	}

	private void refreshVisitCounts() {
		// Reset first, so a null or empty list for the day leaves both counters at 0.
		scheduledCustomersText.setText("0");
		customersVisitedText.setText("0");

		int startSeconds = CommonUtils.getStartOfDaySeconds(calendar);
		int endSeconds = CommonUtils.getEndOfDaySeconds(calendar);
		List<Visit> visits = PlannedVisitStoreFactory.create(context).getByCompanyAndRange(company.getCompanyForeignId(),
				startSeconds, endSeconds);
		if (visits != null && visits.size() > 0) {
			ArrayList<Long> scheduledIds = new ArrayList<>();
			ArrayList<Long> accomplishedIds = new ArrayList<>();

			// Both counters count distinct customers, not visits: visits to customers 5, 5 and 7
			// with statuses "s", "F" and "s" give 2 scheduled and 1 visited, because the status
			// test ignores case.
			for (Visit visit : visits) {

				if (!scheduledIds.contains(visit.getCustomerForeignId())) scheduledIds.add(visit.getCustomerForeignId());
				if (visit.getPStatus().equalsIgnoreCase("f")
						|| visit.getPStatus().equalsIgnoreCase("foff")) {
					if (!accomplishedIds.contains(visit.getCustomerForeignId()))
						accomplishedIds.add(visit.getCustomerForeignId());
				}
			}

			scheduledCustomersText.setText(scheduledIds.size() + "");
			customersVisitedText.setText(accomplishedIds.size() + "");

			updateTodayButton(scheduledIds.size() <= 0);
		} else {
			updateTodayButton(true);
		}
	}

	/**
	 * The click listener is swapped along with the look: an empty day opens the new-task options
	 * through the parent fragment, otherwise the button opens screen 10015 through
	 * navigationClickListener.
	 */
	private void updateTodayButton(Boolean empty) {
		if (empty) {
			todayVisitsText.setText(context.getString(R.string.new_task));
			btnTodayVisits.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_planned_visit_checkinfo_selector));
			todayVisitsIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.baseline_add_task_white_24));
			btnTodayVisits.setOnClickListener(newTaskClickListener);
		} else {
			todayVisitsText.setText(context.getString(R.string.pendencies));
			btnTodayVisits.setBackground(ContextCompat.getDrawable(context,R.drawable.btn_planned_visit_checkout_selector));
			todayVisitsIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.baseline_pending_actions_white_24));
			btnTodayVisits.setOnClickListener(navigationClickListener);
		}
	}
	
	private void showStoredSummary() {

		// These values are written by the VisitsState subscriber; a missing or empty value leaves
		// the current text on screen unchanged.
		String accompPlannedPeds = prefs.getValue("ownAccompPlannedVisits");
		String accompVisitsPeds = prefs.getValue("ownAccompVisits");
		String canceledPeds = prefs.getValue("ownCancelVisits");
		String takenTimePeds = prefs.getValue("ownAvgVisitDuration");
		
		if (!TextUtils.isEmpty(accompPlannedPeds)) {
			plannedVisitsText.setText(accompPlannedPeds);
		}
		
		if (!TextUtils.isEmpty(accompVisitsPeds)) {
			visitsMadeText.setText(accompVisitsPeds);
		}
		
		if (!TextUtils.isEmpty(canceledPeds)) {
			canceledVisitsText.setText(canceledPeds);
		}
		
		if(!TextUtils.isEmpty(takenTimePeds)) {
			try {
				// The stored value is whole seconds; text that is not an integer, such as "abc",
				// shows 00:00:00 instead.
				avgTimeText.setText(GeneralHelper.formatDuration(Integer.valueOf(takenTimePeds), true));
			} catch (Exception ex) {
				avgTimeText.setText("00:00:00");
				Logger.debug(getClass().getName(), "Error to calculate average time in week summary card!");
			}
		}
		
	}
	
	private void syncWeekSummary() {

		if (!shouldSyncWeekSummary()) {
			return;
		}

		int[] weekRange = getWeekRange();
		
		// The week range from getWeekRange is passed as start and end seconds together with the
		// current company and app user.
		weekSummaryService.report(company.getId(), appUser.getAppUserId(), weekRange[0], weekRange[1]);
		
	}
	
	/**
	 * Returns false only when a previous sync is stored and is at most 240 seconds old: with
	 * lastSync 1000, the time 1240 skips and 1241 syncs; no stored time, read as 0, always syncs.
	 */
	private boolean shouldSyncWeekSummary() {
		int lastSync = getWeekSummaryLastSync();
		int currentTime = CommonUtils.currentSeconds();
		
		if(lastSync > 0) {
			if(currentTime <= lastSync + 240) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Only a missing value maps to 0; the stored text is whole seconds written by the VisitsState
	 * subscriber and read back with parseInt.
	 */
	private int getWeekSummaryLastSync() {
		String lastSync = prefs.getValue("weekSummaryLastSync");
		if(lastSync == null) {
			return 0;
		} else {
			return Integer.parseInt(lastSync);
		}
	}

	//endregion
	
	//region Listener
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(VisitsState event) {
		if(event == null) return;
		// Only a positive code with data stores anything; a failed result leaves
		// weekSummaryLastSync unchanged, so the next resume requests again without waiting 240
		// seconds.
		if(event.getCode() > 0) {
			VisitsOverview eventData = event.getVisitsOverview();
			if (eventData == null) return;
			String lastSyncSeconds = "" + CommonUtils.longMillisToSeconds(System.currentTimeMillis());
			// The sync time is stored before the numbers, so the throttle in shouldSyncWeekSummary
			// counts from the moment this result arrived.
			prefs.putValue("weekSummaryLastSync", lastSyncSeconds);
			int totalAccomplishedPlanned = eventData.getTotalPlanned();
			int totalAccomplished = eventData.getTotalAccomplished();
			int totalCanceled = eventData.getTotalPlannedCanceled();
			int averageVisitDurationInSeconds = eventData.getAverageVisitDuration();
			
			prefs.putValue("ownAccompPlannedVisits", "" + totalAccomplishedPlanned);
			prefs.putValue("ownAccompVisits", "" + totalAccomplished);
			prefs.putValue("ownCancelVisits", "" + totalCanceled);
			prefs.putValue("ownAvgVisitDuration", "" + averageVisitDurationInSeconds);

			showStoredSummary();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PhaseHolder msg) {
		if(msg == null) return;
		// Phase 1 refreshes both the server week summary, subject to the throttle, and the local
		// counts for the day.
		if(msg.getPhase() != 1) return;
		syncWeekSummary();
		refreshVisitCounts();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CountHolder msg)	{
		// After the phase 3/4 full sync, this event only closes the loading indicator and opens
		// screen 10003, the same screen the history button opens; the progress dialog and the
		// count are not looked at.
		if(goToVisitsPending) {
			mainActivity.showLoading(false);
			goToVisitsPending = false;
			mainActivity.openScreen(10003L);
			return;
		}
		showProgress(false);
		if(msg == null) return;
		
		int msgCode = msg.getCount();
		
		// Counts 1 and 2 are treated as the visit not existing; any other count resyncs the
		// summary and routes using lastId.
		if(msgCode == 2 || msgCode == 1) {
			Toast toast = Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT);
			toast.show();
		} else {
			syncWeekSummary();
			
			Long accomplishedVisitId = msg.lastId;
			
			if(accomplishedVisitId != null && accomplishedVisitId > 0) {
				Visit accomplishedVisit = PlannedVisitStoreFactory.create(context).getNext(accomplishedVisitId);
				if(accomplishedVisit == null || accomplishedVisit.getRowId() <= 0) {
					mainActivity.getIntent().setAction("");
					cancelNotification(accomplishedVisitId);
					Toast toast = Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				String pStatus = accomplishedVisit.getPStatus();
				// Only these four statuses, compared ignoring case, open checkout with the
				// accomplished id; any other status leaves the dashboard as it is.
				if (pStatus.equalsIgnoreCase("f")
						|| pStatus.equalsIgnoreCase("foff")
						|| pStatus.equalsIgnoreCase("s")
						|| pStatus.equalsIgnoreCase("soff")) {
					mainActivity.getIntent().setAction("");
					Bundle bundle = new Bundle();
					bundle.putLong("accomplishedId", accomplishedVisitId);
					CheckoutFragment action = new CheckoutFragment();
					CheckoutFragment.loadVisitIds(bundle);
					mainActivity.showFragment(action);
				}
			}
		}
	}
	
	//endregion
	
	//region Recipes
	
	private void showProgress(boolean active) {
		// One dialog instance is built on first use and reused; it cannot be dismissed by the
		// user, so every path that shows it must reach showProgress(false).
		if (active) {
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

	private void cancelNotification(long notificationId) {
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification ids are the entity ids cast to int, so the same truncation as in the
		// handled-id arrays applies here.
		nMgr.cancel((int) notificationId);
	}
	
	private void showErrorDialog(String message, boolean important) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, R.style.customAlertDialogStyle);
		// Only important messages get the title; the dialog is closed through its confirm button,
		// not by touching outside.
		if(important) {
			dialogBuilder.setTitle(getString(R.string.important_exc));
		}
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(getString(R.string.dialog_check_btn_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	//endregion
	
	//region Recipes
	
	Handler visitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The progress dialog is dismissed before any check, so every result, including
			// failures, clears it.
			showProgress(false);
			
			Bundle bundle = msg.getData();
			
			// Codes 47 and 48 are treated as the visit not existing and end handling here.
			switch(msg.what) {
				
				case 48:
				case 47:
					Toast toast = Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT);
	    			toast.show();
	    			return;
			}
			
			if(bundle == null || bundle.size() <= 0) {
				Toast toast = Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT);
    			toast.show();
				return;
			}
			
			if(bundle.containsKey("zfPlannedVisitId")) {
				
				Long id = bundle.getLong("zfPlannedVisitId", -1);
				
				// The sync is expected to have stored the visit locally; if the lookup still finds
				// nothing, only the toast is shown.
				Visit plannedVisit = PlannedVisitStoreFactory.create(context).getCurrent(id);
				
				if(plannedVisit == null) {
					Toast toast2 = Toast.makeText(context, getString(R.string.visit_doesnt_exists), Toast.LENGTH_SHORT);
	    			toast2.show();
					return;
				}
				
				bundle.clear();
				mainActivity.getIntent().setAction("");
				bundle = new Bundle();
				bundle.putLong("plannedVisitForeignId", id);
				CheckinFragment checkinFragment = new CheckinFragment();
				CheckinFragment.readArguments(bundle);
				mainActivity.showFragment(checkinFragment);
			}
		}
	};
	
	private View.OnClickListener navigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The performance, history, portfolio and date planned buttons also select the
			// matching drawer item so the drawer reflects the opened screen; today visits only
			// opens its screen.
			switch (v.getId()) {
				case R.id.btnTodayVisits:
					mainActivity.openScreen(10015L);
					break;
				case R.id.btnPerformance:
					mainActivity.openScreen(10011L);
					mainActivity.selectDrawerItem(10011L);
					break;
				case R.id.btnHistory:
					mainActivity.openScreen(10003L);
					mainActivity.selectDrawerItem(10003L);
					break;
				case R.id.btnPortfolio:
					mainActivity.openScreen(10005L);
					mainActivity.selectDrawerItem(10005L);
					break;
				case R.id.btnDatePlanned:
					mainActivity.openScreen(10001L);
					mainActivity.selectDrawerItem(10001L);
					break;
				case R.id.btnSupport:
					Intent help = new Intent(context, WebViewSupportActivity.class);
					help.putExtra("appUserId", appUser.getAppUserId());
					help.putExtra("companyId", company.getCompanyForeignId());
					startActivity(help);
					break;
				case R.id.flMapClickable:
					Intent liveLocation = new Intent(mainActivity, Live.class);
					liveLocation.putExtra("hasPanelAccess", appUser.hasPanelAccess());
					liveLocation.putExtra("accountId", company.getAccountId());
					liveLocation.putExtra("mainAppUser", appUser.getAppUserId());
					// Started through the activity, so the result for request code 1091 goes to
					// MainActivity rather than to this fragment.
					mainActivity.startActivityForResult(liveLocation, 1091);
					break;
			}
		}
	};
	
	private View.OnClickListener newTaskClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a parent fragment the button does nothing.
			if (mainFragment == null) {
				return;
			}
			mainFragment.showOptionsDialog();
		}
	};
	
	private ZmTokenLogin.Listener onboardingListener = new ZmTokenLogin.Listener() {
		@Override
		public final void onNavigate(ZmTokenLogin.Path path) {

			mainActivity.showLoading(true);

			// Only NEW_CUSTOMER is told apart; every other path stores the panel access flag and
			// posts LOCATION_LIVE.
			if(path == ZmTokenLogin.Path.NEW_CUSTOMER) {
				prefs.putValue("onbNewCustomer", "true");
				EventBus.getDefault().post(new LoginPathHolder(ZmTokenLogin.Path.NEW_CUSTOMER));
				return;
			}

			prefs.putValue("onbPanelAccess", "true");
			EventBus.getDefault().post(new LoginPathHolder(ZmTokenLogin.Path.LOCATION_LIVE));
		}

		@Override
		public final void onError(int code) {

			mainActivity.showLoading(false);

			// Code 2 is the only case shown with the important title; unknown codes fall back to
			// the generic sync error.
			String message = code == 2 ? getString(R.string.browser_error_installed)
					: code == 1 ? getString(R.string.error_connect_to_server_try_again)
					: getString(R.string.error_generic_sync);

			showErrorDialog(message, code == 2);
		}
	};
	
	//endregion
	
}
