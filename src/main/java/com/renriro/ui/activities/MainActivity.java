/*
 * Runs the app's main screen: a navigation drawer whose account header lists one profile per
 * stored company, and a single fragment container. Drawer clicks, deep links, notification extras
 * and push payloads decide what the container shows. The active header profile's identifier is an
 * app user id, saved as "appUserSelected", and getCurrentAppUser and getCurrentCompany work out
 * the current context from it. onCreate builds the header, the drawer and the first screen;
 * onResume refreshes badges, checks permissions, starts location updates, then acts on recorded
 * activity results and intent data. Worker threads report back through messageHandler or EventBus
 * events, which arrive only between onStart and onStop.
 */
package com.renriro.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renriro.app.BaseFragment;
import com.renriro.app.ZmActivity;
import com.renriro.general.DeviceRegistration;
import com.renriro.general.DeviceStatisticLogger;
import com.renriro.general.GeneralHelper;
import com.renriro.general.Listeners;
import com.renriro.general.ZmApplication;
import com.renriro.ui.activities.carouselPermissions.CarouselPermissionActivity;
import com.renriro.ui.dialogs.AppRatingDialog;
import com.renriro.ui.fragments.AddContributorFragment;
import com.renriro.ui.fragments.CompanyBlockedFragment;
import com.renriro.ui.fragments.CompanyInfoFragment;
import com.renriro.ui.fragments.DatePlannedVisitsFragment;
import com.renriro.ui.fragments.IncompleteRegisterFragment;
import com.renriro.ui.fragments.MainFragment;
import com.renriro.ui.fragments.NotificationsHistoryFragment;
import com.renriro.ui.fragments.PerformanceFragment;
import com.renriro.ui.fragments.QuizListFragment;
import com.renriro.ui.fragments.UnfinishedVisitsFragment;
import com.renriro.ui.fragments.UnrealizedVisitsFragment;
import com.renriro.ui.fragments.VisitsHistory;
import com.renriro.ui.fragments.VisitsPlanFragment;
import com.renriro.ui.fragments.WorkforceCompanyInfo;
import com.renriro.ui.fragments.customer.CustomerFragment;
import com.renriro.ui.fragments.customer.CustomerMainFragment;
import com.renriro.ui.fragments.customer.CustomersPortfolio;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.renriro.ui.fragments.visit.cancel.CancelReportFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinMainFragment;
import com.renriro.ui.fragments.visit.checkin.manual.ManualCheckinFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutReportFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.brarinix.zoemob.api.account.ZmTokenLogin;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.dataAcquirer.LocationEngine;
import com.brarinix.zoemob.api.db.AccomplishedVisit2;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.notifications.ItemStore;
import com.brarinix.zoemob.api.notifications.ItemStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ZmActivity implements
		FragmentManager.OnBackStackChangedListener
{
	/**
	 * Shared by every instance of the class: it is set true in onCreate and onStart and false only
	 * in onDestroy, so it stays true while the activity is stopped.
	 */
	public static boolean isVisible = false;
	/**
	 * Static so that the value set in onResume for notification type 3 is still there when the
	 * CountHolder event arrives after the background sync.
	 */
	private static Long lastAccomplishedVisitId;
	/**
	 * True between onStart and onStop.
	 */
	public boolean isStarted = false;
	public ZmApplication app;
	public SettingsStore prefs;
	public DeviceStatisticLogger eventLogger;
	public ReadingStore accountManager;
	private Typeface typeface;
	/**
	 * Both are set to this activity in onCreate and are used from anonymous listeners and
	 * runnables; they are null before onCreate runs.
	 */
	MainActivity selfActivity;
	Context context;

	/**
	 * Callback that notifyCompanyChanged fires with the newly current company and its app user;
	 * callers register one per tag through registerCompanyListener.
	 */
	public interface CompanyChangeListener
	{
		void onCompanyChanged(final Company2 company, final PanelAccess appUser);
	}

	DeviceRegistration contextHelper;
	private Drawer drawer;
	private AccountHeader accountHeader;
	private IProfile selectedProfile;
	private AppUserStore appUserDao;
	/**
	 * Keyed by tag, so registering again under the same tag replaces the earlier listener; HashMap
	 * iteration gives no fixed notification order.
	 */
	private Map<String, CompanyChangeListener> companyListeners = new HashMap<String, CompanyChangeListener>();
	private PlannedVisitStore visitsRepository;
	private Handler resumeHandler;
	private Runnable resumeRunnable;
	/**
	 * Set when a token is requested. The next onResume, which runs on return from the custom tab,
	 * hides the loading overlay, logs the token session out and clears this flag.
	 */
	boolean tokenLoginPending;
	/**
	 * Also reset to -1 by resetSync, so after sharing resumes, the pause dialog needs a new choice
	 * before its Pause button acts.
	 */
	int syncStatus;
	private FrameLayout loadingLayout;
	private ProgressDialog progressDialog;
	private Toast toast;
	private CompanyStore companyDao;
	private ItemStore notificationSettings;
	LocationEngine dataAcquirer;
	/**
	 * While true, drawer clicks (other than the rating item and a start-visit click while location
	 * is paused), profile changes and back presses are refused with a wait toast.
	 */
	private boolean isBusy = false;
	private boolean needsSync = false;
	/**
	 * Drawer adapter position restored whenever a click is refused, so the refused item does not
	 * stay highlighted.
	 */
	private int lastSelectedPosition = 0;
	/**
	 * Timestamp from the schedule screen's result (request 1090); -1 means nothing is pending, and
	 * onResume resets it before showing the dated visits screen.
	 */
	private int pendingVisitTimestamp = -1;
	/**
	 * Set from the result of request 1091 and used in onResume to open the add-contributor screen
	 * (10014).
	 */
	private boolean pendingAddContributor = false;
	/**
	 * Set from the result of request 1092. onResume then shows the incomplete-register screen,
	 * first popping the top screen when popIncompleteFragment is true (its default).
	 */
	private boolean pendingIncompleteRegister = false;
	private boolean popIncompleteFragment = true;
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Written on the sync worker thread by syncCheckinsAndHistory(false), then read and cleared by
	 * takeSyncCheckins.
	 */
	private boolean syncCheckins = false;
	/**
	 * Set on the worker thread by syncCheckinsAndHistory(true); the CountHolder handler reacts
	 * only while it is set and clears it.
	 */
	private boolean pendingVisitService = false;
	private TextView subtitleView;
	/**
	 * The order of checks matters. The rating item works even while busy, and the start-visit item
	 * (10002) is refused while location sharing is paused; only then does the busy check run. The
	 * manager-panel (10016) and guide (10017) items return before lastSelectedPosition is updated,
	 * as both are built non-selectable. Every branch returns false.
	 */
	private Drawer.OnDrawerItemClickListener onDrawerItemClick = new Drawer.OnDrawerItemClickListener()
	{
		@Override
		public boolean onItemClick(final View view, final int position, final IDrawerItem drawerItem)
		{
			final long identifier = drawerItem.getIdentifier();
			if(identifier == 30014L)
			{
				showRatingDialog(true, "RatingDrawerMenu");
				return false;
			}
			if(identifier == 10002L)
			{
				if(isLocationSharingPaused())
				{
					showCheckinExistsDialogInline();
					drawer.setSelectionAtPosition(lastSelectedPosition, false);
					return false;
				}
			}

			if(isBusy)
			{
				reselectCurrentItem();
				return false;
			}

			// Company status "e" (compared case-insensitively) opens the incomplete-register
			// screen instead of starting the token-login flow for the panel.
			if(identifier == 10016L)
			{
				Logger.log("TraceCompany", "company status: " + getCurrentCompany().getStatus());
				if(getCurrentCompany().getStatus().equalsIgnoreCase("e"))
				{
					showFragment(new IncompleteRegisterFragment());
					return false;
				}
				else
					startTokenLogin(ZmTokenLogin.Path.LOCATION_LIVE);
				return false;
			}
			else if(identifier == 10017L)
			{
				openInteractiveGuide();
				return false;
			}
			// Recorded only for items that reach this point, so reselectCurrentItem and the
			// paused-location branch restore the last real screen item.
			lastSelectedPosition = position;
			if(identifier == 20014L)
			{
				startActivity(new Intent(context, SettingsActivity.class));
				return false;
			}
			else if(identifier == 20016L)
			{
				openSupport();
				return false;
			}
			else if(identifier == 20014L)
			{
				startActivity(new Intent(context, SettingsActivity.class));
				return false;
			}
			else if(identifier == 20015L)
			{
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://affiliate.workforce.example"));
				startActivity(webIntent);
				return false;
			}
			else if(identifier == 20013L)
			{
				// Items that start other activities return without calling changeScreen, so the
				// fragment container keeps its current screen.
				startActivity(new Intent(context, TryPanelActivity.class));
				return false;
			}
			else if(identifier == 10008L)
			{
				startActivity(new Intent(context, VisitsManagerActivity.class));
				return false;
			}
			// All other identifiers, including those built in onCreate and the badge items, go
			// through changeScreen without forcing, so its blocked-company and same-screen guards
			// apply.
			openScreen(identifier);
			return false;
		}
	};

	public final void updateNotificationsBadge(boolean showCountToast)
	{
		// Counts unviewed "notifHistory" entries for the current company's foreign id; a count of
		// zero or less removes item 10012. If the item already exists, only its badge changes and
		// the method returns, so the optional toast shows only when the item is newly added.
		// Example: count 3 with no item adds it with badge "3" and, with showCountToast, shows the
		// plural message for 3; a later count of 5 only changes the badge to "5".
		final int count = notificationSettings.countUnviewed("notifHistory", getCurrentCompany().getCompanyForeignId());
		if(count <= 0)
		{
			drawer.removeItem(10012L);
			return;
		}
		if(drawer.getDrawerItem(10012L) != null)
		{
			//update badge
			drawer.updateBadge(10012L, new StringHolder("" + count));
			// Forces the adapter to redraw so the new badge text shows at once.
			drawer.getAdapter().notifyAdapterDataSetChanged();
			return;
		}
		else
		{
			final IDrawerItem menuItem = new PrimaryDrawerItem()
					.withName(context.getString(R.string.notice_history))
					.withIdentifier(10012L)
					.withIcon(GoogleMaterial.Icon.gmd_announcement)
					.withSelectedColorRes(R.color.bg_list_cards)
					.withTypeface(typeface)
					.withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700))
					.withBadge(new StringHolder("" + count))
					.withSetSelected(false);
			drawer.addItem(menuItem);
		}
		if(showCountToast)
			showToast(String.format(getResources().getQuantityString(R.plurals.notif_history_unviewed, count), count), Toast.LENGTH_LONG);
	}

	private void updatePendingVisitsBadge()
	{
		// Same add, update or remove pattern as the notification badge, using the number of visits
		// still open from before today. A positive count appends item 10004 or updates its badge;
		// zero removes it.
		int pendingToday = countPendingVisitsToday();
		if(pendingToday > 0)
		{
			if(drawer.getDrawerItem(10004L) != null)
			{
				drawer.updateBadge(10004L, new StringHolder("" + pendingToday));
			}
			else
			{
				final IDrawerItem menuItem = new PrimaryDrawerItem()
						.withName(context.getString(R.string.pending_visits_one_day))
						.withIdentifier(10004L)
						.withIcon(GoogleMaterial.Icon.gmd_event_busy)
						.withSelectedColorRes(R.color.bg_list_cards)
						.withTypeface(typeface)
						.withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700))
						.withBadge(new StringHolder("" + pendingToday))
						.withSetSelected(false);
				drawer.addItem(menuItem);
			}
		}
		else drawer.removeItem(10004L);
	}

	private void addPendingFormsItem()
	{
		// Skipped when ZmApplication.isLifecare is true. The existence check means repeated calls
		// from onResume and refreshAfterCompanyChange add the item only once.
		if(ZmApplication.isLifecare(context)) return;
		if(drawer.getDrawerItem(10007L) != null) return;
		final IDrawerItem menuItem = new PrimaryDrawerItem()
				.withName(context.getString(R.string.pending_forms))
				.withIdentifier(10007L)
				.withIcon(GoogleMaterial.Icon.gmd_format_list_numbered)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSetSelected(false);
		drawer.addItem(menuItem);
	}

	private void updateGuideItems()
	{
		// Mirrors the rules used in onCreate: both items need panel access, and the guide is also
		// left out for company status "e". They are inserted at fixed positions 2 and 3 rather
		// than appended, so they sit near the top instead of after items added later. Losing panel
		// access removes both.
		if(isAppUserActive())
		{
			if(drawer.getDrawerItem(10017L) == null &&
					!getCurrentCompany().getStatus().equalsIgnoreCase("e"))
			{
				final IDrawerItem menuItemGuide = new PrimaryDrawerItem()
						.withName(context.getString(R.string.interactive_guide))
						.withIdentifier(10017L)
						.withIcon(GoogleMaterial.Icon.gmd_web)
						.withSelectedColorRes(R.color.bg_list_cards)
						.withSelectable(false)
						.withTypeface(typeface);
				drawer.addItemsAtPosition(2, menuItemGuide);
			}
			if(drawer.getDrawerItem(10016L) == null)
			{
				final IDrawerItem menuItemPanel = new PrimaryDrawerItem()
						.withName(context.getString(R.string.manager_panel))
						.withIdentifier(10016L)
						.withIcon(GoogleMaterial.Icon.gmd_computer)
						.withSelectedColorRes(R.color.bg_list_cards)
						.withSelectable(false)
						.withTypeface(typeface);
				drawer.addItemsAtPosition(3, menuItemPanel);
			}
		}
		else
		{
			if(drawer.getDrawerItem(10017L) != null)
				drawer.removeItem(10017L);
			if(drawer.getDrawerItem(10016L) != null)
				drawer.removeItem(10016L);
		}
	}

	public final boolean isAppUserActive()
	{
		PanelAccess appUser = getCurrentAppUser();
		// False when there is no active profile or no app user row for it.
		return appUser != null ? appUser.hasPanelAccess() : false;
	}

	private void openSupport()
	{
		Intent it = new Intent(context, WebViewSupportActivity.class);
		// Passes the app user id and the company's foreign id to the support screen.
		it.putExtra("appUserId", getCurrentAppUser().getAppUserId());
		it.putExtra("companyId", getCurrentCompany().getCompanyForeignId());
		startActivity(it);
	}

	private void openInteractiveGuide()
	{
		// Numbers become strings by concatenation with an empty string; the company name is passed
		// as it is, and Uri.Builder encodes every query value.
		final String appUserId = "" + getCurrentAppUser().getAppUserId();
		final String appUserName = "" + getCurrentAppUser().getName();
		final String companyId = "" + getCurrentCompany().getCompanyForeignId();
		final String companyName = getCurrentCompany().getName();
		final String locale = Locale.getDefault().getLanguage();

		// The base address comes from the interactive_guide_url string resource. The query carries
		// the device language, a fixed from=app marker and the user and company identity.
		Uri.Builder builder = Uri.parse(getString(R.string.interactive_guide_url)).buildUpon();
		builder.appendQueryParameter("lang", locale);
		builder.appendQueryParameter("from", "app");
		builder.appendQueryParameter("appUserId", appUserId);
		builder.appendQueryParameter("appUserName", appUserName);
		builder.appendQueryParameter("companyId", companyId);
		builder.appendQueryParameter("companyName", companyName);
		Uri url = builder.build();

		CustomTabsIntent.Builder customTabBuilder = new CustomTabsIntent.Builder();
		int primaryColor = ContextCompat.getColor(context, R.color.primary);
		customTabBuilder.setToolbarColor(primaryColor);
		customTabBuilder.setShowTitle(true);
		customTabBuilder.setInstantAppsEnabled(false);
		CustomTabsIntent customTabsIntent = customTabBuilder.build();
		// Setting this Custom Tabs extra to false keeps the address bar from hiding while the page
		// scrolls.
		customTabsIntent.intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", false);
		customTabsIntent.launchUrl(context, url);
	}

	/**
	 * Requests a token login and opens the given path in a custom tab
	 *
	 * @param path
	 */
	public final void startTokenLogin(ZmTokenLogin.Path path)
	{
		// Does nothing when there is no active app user. The token is requested for the
		// represented user id rather than the app user id, and tokenLoginListener drives the
		// loading overlay.
		PanelAccess appUser = getCurrentAppUser();
		if(appUser != null)
		{
			Long appUserId = appUser.getRepresentedUserId();
			tokenLogin = new ZmTokenLogin.Builder(context)
					.setPath(path)
					.setBrowserType(ZmTokenLogin.BrowserType.CUSTOM_TABS)
					.setUserId(appUserId.longValue())
					.setListener(tokenLoginListener)
					.build();

			tokenLoginPending = true;
			tokenLogin.requestToken();
		}
	}

	ZmTokenLogin tokenLogin;
	private ZmTokenLogin.Listener tokenLoginListener = new ZmTokenLogin.Listener()
	{
		@Override
		public void onNavigate(ZmTokenLogin.Path path)
		{
			// The overlay shown here stays up until onError hides it or the next onResume does, on
			// return from the custom tab.
			showLoading(true);
		}

		@Override
		public void onError(int errorCode)
		{
			showLoading(false);
			String toastMessage = "";
			// Code 2 gets a browser-related message plus a title, code 1 a connection message, and
			// any other code a generic sync error.
			if(errorCode == 2)
				toastMessage = getString(R.string.browser_error_installed);
			else if(errorCode == 1)
				toastMessage = getString(R.string.error_connect_to_server_try_again);
			else toastMessage = getString(R.string.error_generic_sync);

			AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity, R.style.customAlertDialogStyle);
			if(errorCode == 2)
				builder.setTitle(getString(R.string.important_exc));
			builder.setMessage(toastMessage);
			builder.setPositiveButton(getString(R.string.dialog_check_btn_confirm),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

			AlertDialog alertDialog = builder.create();
			// Touches outside do not dismiss the dialog; only the confirm button closes it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	};

	void showToast(String message, int duration)
	{
		// Cancelling the previous toast keeps quick messages from queueing behind each other.
		if(toast != null) toast.cancel();
		toast = Toast.makeText(context, message, duration);
		toast.show();
	}

	private boolean handleBlockedCompany(IProfile profileToChange)
	{
		// Returns true when the profile's company has status "b" (case-insensitive), and callers
		// then stop their own handling. A null profile, a profile with no company, or an empty
		// status returns false.
		if(profileToChange == null) return false;
		long appUserId = profileToChange.getIdentifier();
		Company2 company = companyDao.getByAppUserId(appUserId);
		if(company == null) return false;
		String status = company.getStatus();
		if(!TextUtils.isEmpty(status) && status.equalsIgnoreCase("b"))
		{
			BaseFragment currentFragment = getCurrentFragment();
			// If the blocked screen is already shown, nothing is repeated. Otherwise the profile
			// is made current and saved before the blocked screen is forced, so the choice
			// survives a restart.
			if(!(currentFragment instanceof CompanyBlockedFragment))
			{
				selectedProfile = profileToChange;
				prefs.put("appUserSelected", "" + selectedProfile.getIdentifier());
				if(subtitleView != null)
					subtitleView.setText(company.getName());
				// Forcing skips changeScreen's first-start branch, which would ignore the
				// identifier and show MainFragment when the container is empty.
				changeScreen(10013L, true, true);
			}
			return true;
		}
		else
		{
			BaseFragment currentFragment = getCurrentFragment();
			// A company that is no longer blocked leaves the blocked screen for home. The call
			// must be forced because unforced changeScreen calls return while
			// CompanyBlockedFragment is on top.
			if(currentFragment instanceof CompanyBlockedFragment)
				changeScreen(10000L, true, true);
		}
		return false;
	}

	private boolean hasPendingCheckin()
	{
		// True when any of today's planned visits has status "w", "s" or "soff"
		// (case-insensitive). A null or empty list gives false, and null entries are skipped.
		List<Visit> plannedVisits = visitsRepository.getToday();
		if(plannedVisits == null || plannedVisits.size() <= 0) return false;
		for(Visit visit : plannedVisits)
		{
			if(visit == null) continue;
			if(visit.getPStatus().equalsIgnoreCase("w") ||
					visit.getPStatus().equalsIgnoreCase("s") ||
					visit.getPStatus().equalsIgnoreCase("soff"))
			{
				return true;
			}
		}
		return false;
	}

	private void showCheckinExistsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity, R.style.customAlertDialogStyle);
		builder.setTitle(getString(R.string.dialog_check_in_title));
		builder.setMessage(getString(R.string.dialog_check_in_exists_msg));
		builder.setPositiveButton(getString(R.string.dialog_check_btn_confirm),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Passing forceManualCheckin as true makes changeScreen skip this same
						// check, so confirming goes on to manual check-in. Its check for visits
						// left open from earlier days still applies.
						changeScreen(10002L, false, true);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	private void showPendingVisitsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity, R.style.customAlertDialogStyle);
		builder.setTitle(getString(R.string.visits_not_finished));
		builder.setMessage(getString(R.string.pend_visits_diag_desc));
		builder.setPositiveButton(getString(R.string.pend_visits_diag_btn_pos),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming opens the unfinished-visits screen (10004) instead of the
						// start-visit screen that was asked for.
						openScreen(10004L);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	public final boolean isLocationSharingPaused()
	{
		// The "stopSharingLocation" preference holds a time in seconds until which sharing is
		// paused. Missing preferences or a missing value mean not paused. Otherwise sharing counts
		// as paused only while the value is non-negative and still ahead of the current second.
		// Example: a stored 5000 is paused at second 4999 and not paused at 5000; a negative value
		// never counts as paused.
		if(prefs == null) return false;
		String stopSharingLocation = prefs.get("stopSharingLocation");
		if(stopSharingLocation != null)
		{
			int stopSharingLocationTime = Integer.valueOf(stopSharingLocation);
			if(stopSharingLocationTime >= 0 &&
					CommonUtils.longMillisToSeconds(System.currentTimeMillis()) < stopSharingLocationTime)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows pause icon and resumes location sharing
	 */
	public final void resetSync()
	{
		showPauseLocationIcon();
		// Clearing the dialog's pause length means an old choice cannot be reused. stopSharingFor
		// with -1 ends the pause, and the forced updates restart location tracking at once.
		syncStatus = -1;
		LocationEngine.stopSharingFor(context, -1);
		dataAcquirer.startForceLocationUpdates();
	}

	/**
	 * Show pause Icon on AccountHeader
	 */
	final void showPauseLocationIcon()
	{
		// The pause glyph stands for the action available while sharing runs. Both icon methods
		// draw into the same ImageView and return quietly while the header or its view is missing;
		// this glyph gets 12 dp padding on every side.
		if(accountHeader == null) return;
		if(context == null) return;
		View headerLayout = accountHeader.getView();
		if(headerLayout == null) return;
		Drawable drawable = new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_pause)
				.sizeDp(35)
				.colorRes(R.color.primary_dark);
		int paddingPX = GeneralHelper.dpToPx(12, context);
		int paddingLeftPX = GeneralHelper.dpToPx(12, context);

		ImageView ivPause = headerLayout.findViewById(R.id.ivPauseLocation);
		ivPause.setPadding(paddingLeftPX, paddingPX, paddingPX, paddingPX);
		ivPause.setImageDrawable(drawable);
	}

	/**
	 * Show resume Icon on AccountHeader
	 */
	final void showResumeLocationIcon()
	{
		if(accountHeader == null) return;
		if(context == null) return;
		View headerLayout = accountHeader.getView();
		if(headerLayout == null) return;
		Drawable drawable = new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_play_arrow)
				.sizeDp(35)
				.colorRes(R.color.primary_dark);
		// The play glyph uses 8 dp padding with 14 dp on the left, against 12 dp all round for the
		// pause glyph.
		int paddingPX = GeneralHelper.dpToPx(8, context);
		int paddingLeftPX = GeneralHelper.dpToPx(14, context);

		ImageView ivResume = headerLayout.findViewById(R.id.ivPauseLocation);
		ivResume.setPadding(paddingLeftPX, paddingPX, paddingPX, paddingPX);
		ivResume.setImageDrawable(drawable);
	}

	public final void refreshDrawerItems()
	{
		if(drawer == null) return;
		// Clears the sticky footer, then re-adds its items in order: the rating item when due,
		// support, info, the panel item 20013 when allowed, and settings.
		drawer.removeAllStickyFooterItems();

		//ask again rating drawer item check
		try
		{
			// Session string 15 holds a time in seconds; once the current second reaches it, the
			// rating item is added. Example: a value of "1000" adds the item from second 1000 on
			// and removes it at second 999.
			String pendingAskRatingSuccess = app.getSession().getString(15);
			if(!TextUtils.isEmpty(pendingAskRatingSuccess))
			{
				int currentTimeSeconds = CommonUtils.currentSeconds();
				if(currentTimeSeconds >= Integer.valueOf(pendingAskRatingSuccess))
				{
					if(drawer.getDrawerItem(30014L) != null) return;
					final IDrawerItem menuItem = new PrimaryDrawerItem()
							.withName(context.getString(R.string.give_opinion))
							.withIdentifier(30014L)
							.withIcon(GoogleMaterial.Icon.gmd_stars)
							.withSelectedColorRes(R.color.bg_list_cards)
							.withTypeface(typeface)
							.withSelectable(false);
					drawer.addStickyFooterItem(menuItem);
				}
				else
				{
					if(drawer.getDrawerItem(30014L) != null)
						drawer.removeItem(30014L);
				}
			}
			else
			{
				if(drawer.getDrawerItem(30014L) != null)
					drawer.removeItem(30014L);
			}
		}
		catch (Exception e)
		{
			// A non-numeric session value ends up here, leaving the rating item as it was.
			Logger.log(getClass().getName(), "Error to get ask rating info!");
		}

		// Support needs an active app user outside lifecare. Info is always added, and Settings is
		// always added last.
		if(!ZmApplication.isLifecare(context))
		{
			boolean appUserActive = isAppUserActive();
			if(appUserActive)
			{
				final IDrawerItem menuItemSupport = new PrimaryDrawerItem()
						.withName(context.getString(R.string.support))
						.withIdentifier(20016L)
						.withIcon(GoogleMaterial.Icon.gmd_help)
						.withSelectedColorRes(R.color.bg_list_cards)
						.withSelectable(false)
						.withTypeface(typeface);
				drawer.addStickyFooterItem(menuItemSupport);
			}
		}

		final IDrawerItem menuItemCompanyInfo = new PrimaryDrawerItem()
				.withName(context.getString(R.string.info))
				.withIdentifier(10010L)
				.withIcon(GoogleMaterial.Icon.gmd_info_outline)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSelectable(true);
		drawer.addStickyFooterItem(menuItemCompanyInfo);
		//adding this item only to companies created by the app
		String companyCreatedByApp = prefs.get("companyCreatedByApp");
		// Only the presence of the preference counts, not its value; this footer item opens
		// TryPanelActivity through the click handler.
		if(companyCreatedByApp != null)
		{
			final PrimaryDrawerItem menuItemAffiliates = (PrimaryDrawerItem)new PrimaryDrawerItem()
					.withName(getString(R.string.manager_panel))
					.withIdentifier(20013L)
					.withIcon(GoogleMaterial.Icon.gmd_computer)
					.withSelectedColorRes(R.color.bg_list_cards)
					.withTypeface(typeface)
					.withSelectable(true);
			drawer.addStickyFooterItem(menuItemAffiliates);
		}
		final IDrawerItem menuItemSettings = new PrimaryDrawerItem()
				.withName(context.getString(R.string.settings))
				.withIdentifier(20014L)
				.withIcon(FontAwesome.Icon.faw_cog)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSelectable(false);
		drawer.addStickyFooterItem(menuItemSettings);
	}

	public final void setDrawerLocked(boolean locked)
	{
		if(drawer == null) return;
		DrawerLayout drawerLayout = drawer.getDrawerLayout();
		if(drawerLayout == null) return;
		// LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures;
		// LOCK_MODE_UNLOCKED restores both.
		drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public final void showLoading(boolean show)
	{
		if(loadingLayout == null)
		{
			// The overlay view is looked up once and then cached.
			loadingLayout = findViewById(R.id.flLoading);
		}
		if(show)
		{
			// Showing locks the drawer and pins portrait orientation until showLoading(false)
			// unlocks it and restores unspecified orientation. Calls are not counted, so one hide
			// undoes any number of shows.
			setDrawerLocked(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			loadingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			setDrawerLocked(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private int countPendingVisitsToday()
	{
		// Counts the current company's visits still open with a time before the start of the
		// current local day, which is taken from Calendar.getInstance.
		final int startOfDay = CommonUtils.getStartOfDaySeconds(Calendar.getInstance());
		return visitsRepository.countOpenBefore(startOfDay, getCurrentCompany().getCompanyForeignId());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		selfActivity = this;
		app = (ZmApplication)this.getApplicationContext();
		prefs = SettingsFactory.create(context);

		//Check if needs to show carousel intro
		boolean goToCarousel = false;
		// When the permission carousel is due and the intent asks for it, the other extras are
		// forwarded to the carousel. This activity then finishes before setContentView, so nothing
		// below runs.
		if(CarouselPermissionActivity.shouldShowCarousel(context))
		{
			Bundle bundle = getIntent().getExtras();
			if(bundle != null)
			{
				if(bundle.containsKey("goToPermissionsCarousel"))
				{
					bundle.remove("goToPermissionsCarousel");
					goToCarousel = true;
					Intent it = new Intent(context, CarouselPermissionActivity.class);
					it.putExtras(bundle);
					startActivity(it);
				}
			}
		}

		if(goToCarousel)
		{
			finish();
			return;
		}
		setContentView(R.layout.main_activity);

		appUserDao = AppUserStoreFactory.create(context);
		visitsRepository = PlannedVisitStoreFactory.create(context);
		companyDao = CompanyStoreFactory.create(context);
		notificationSettings = ItemStoreFactory.create(context);
		accountManager = ReadingStoreFactory.create(context);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		//log open activity
		eventLogger = new DeviceStatisticLogger(context);
		eventLogger.logEvent("MainActivity", "Opened", "");

		Toolbar toolbar = findViewById(R.id.toolbar);
		ProgressBar pbMain = findViewById(R.id.progressBar);
		pbMain.getIndeterminateDrawable().mutate()
				.setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.SRC_IN);
		// Result code 1 is set before anything else can finish the activity.
		setResult(1);

		// Loaded once here to build the profile list; the startup selection below reads the store
		// again.
		List<Company2> companies = companyDao.getAll();
		setSupportActionBar(toolbar);

		this.typeface = ResourcesCompat.getFont(this, R.font.roboto_regular);

		subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
		// The saved selection wins. Otherwise the first stored company's app user is chosen and
		// saved. With no companies the id stays -1, and the subtitle stays empty when no company
		// matches.
		String appUserSelected = prefs.get("appUserSelected");
		Long startAppUserId = -1L;
		if(!TextUtils.isEmpty(appUserSelected))
			startAppUserId = Long.valueOf(appUserSelected);
		else
		{
			List<Company2> companies2 = companyDao.getAll();
			if(companies2 != null && companies2.size() > 0)
			{
				Company2 firstCompany = companies2.get(0);
				startAppUserId = firstCompany.getAppUserId();
				prefs.put("appUserSelected", "" + startAppUserId);
			}
		}

		Company2 company = companyDao.getByAppUserId(startAppUserId);
		if(company != null)
			subtitleView.setText(company.getName());

		// One profile per company whose app user row exists; the profile identifier is the app
		// user id that the rest of the class reads back. The extra entry with identifier -10 asks
		// onProfileChanged for an account update.
		List<IProfile> profiles = new ArrayList<IProfile>();
		for(Company2 companyEntry : companies)
		{
			PanelAccess appUser = appUserDao.getById(companyEntry.getAppUserId());
			if(appUser == null) continue;
			IProfile profile = new ProfileDrawerItem()
					.withName(companyEntry.getName())
					.withEmail(appUser.getName())
					.withIdentifier(companyEntry.getAppUserId())
					.withNameShown(true)
					.withTypeface(typeface);
			profiles.add(profile);
		}
		IProfile updateCompaniesProfile = new ProfileSettingDrawerItem()
				.withName(getString(R.string.update_companies))
				.withIcon(GoogleMaterial.Icon.gmd_system_update_alt)
				.withIdentifier(-10L);
		profiles.add(updateCompaniesProfile);

		boolean compact = false;
		accountHeader = new AccountHeaderBuilder()
				.withActivity(this)
				.withTranslucentStatusBar(true)
				.withCompactStyle(compact)
				.withHeaderBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.primary)))
				.withOnAccountHeaderListener(onProfileSelected)
				.withProfiles(profiles)
				.build();
		// The false argument selects the profile without firing onProfileSelected, so startup does
		// not run the company-change logic.
		accountHeader.setActiveProfile(startAppUserId.longValue(), false);
		selectedProfile = accountHeader.getActiveProfile();

		drawer = new DrawerBuilder()
				.withActivity(this)
				.withToolbar(toolbar)
				.withTranslucentStatusBar(false)
				.withAccountHeader(accountHeader, false)
				.build();

		// Home starts selected; onBackStackChanged later sets the selection back to it or to
		// today's visits (10015) when MainFragment returns to the top.
		final IDrawerItem menuItemHome = new PrimaryDrawerItem()
				.withName(context.getString(R.string.home))
				.withIdentifier(10000L)
				.withIcon(GoogleMaterial.Icon.gmd_home)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withSetSelected(true)
				.withTypeface(typeface);
		drawer.addItem(menuItemHome);

		// Guide and panel follow the same rules as updateGuideItems, which applies them again
		// after companies are reloaded.
		if(isAppUserActive())
		{
			Company2 currentCompany = getCurrentCompany();
			boolean isStatusIncomplete = currentCompany.getStatus().equalsIgnoreCase("e");

			if(!isStatusIncomplete)
			{
				final IDrawerItem menuItemGuide = new PrimaryDrawerItem()
						.withName(context.getString(R.string.interactive_guide))
						.withIdentifier(10017L)
						.withIcon(GoogleMaterial.Icon.gmd_web)
						.withSelectedColorRes(R.color.bg_list_cards)
						.withSelectable(false)
						.withTypeface(typeface);
				drawer.addItem(menuItemGuide);
			}
			final IDrawerItem menuItemPanel = new PrimaryDrawerItem()
					.withName(context.getString(R.string.manager_panel))
					.withIdentifier(10016L)
					.withIcon(GoogleMaterial.Icon.gmd_computer)
					.withSelectedColorRes(R.color.bg_list_cards)
					.withSelectable(false)
					.withTypeface(typeface);
			drawer.addItem(menuItemPanel);
		}

		final IDrawerItem menuItemVisitsHoje = new PrimaryDrawerItem()
				.withName(context.getString(R.string.todays_visits))
				.withIdentifier(10015L)
				.withIcon(GoogleMaterial.Icon.gmd_timeline)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSetSelected(false);
		drawer.addItem(menuItemVisitsHoje);

		final IDrawerItem menuItemPortfolio = new PrimaryDrawerItem()
				.withName(context.getString(R.string.customers_portfolio))
				.withIdentifier(10005L)
				.withIcon(FontAwesome.Icon.faw_briefcase)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSetSelected(false);
		drawer.addItem(menuItemPortfolio);

		final IDrawerItem menuItemVisits = new PrimaryDrawerItem()
				.withName(context.getString(R.string.calendar_visits))
				.withIdentifier(10001L)
				.withIcon(GoogleMaterial.Icon.gmd_date_range)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSetSelected(false);
		drawer.addItem(menuItemVisits);

		final IDrawerItem menuItemHistory = new PrimaryDrawerItem()
				.withName(context.getString(R.string.visits_history))
				.withIdentifier(10003L)
				.withIcon(GoogleMaterial.Icon.gmd_event_available)
				.withSelectedColorRes(R.color.bg_list_cards)
				.withTypeface(typeface)
				.withSetSelected(false);
		drawer.addItem(menuItemHistory);

		if(!ZmApplication.isLifecare(context))
		{
			final IDrawerItem menuItemPerformance = new PrimaryDrawerItem()
					.withName(context.getString(R.string.performance))
					.withIdentifier(10011L)
					.withIcon(GoogleMaterial.Icon.gmd_assessment)
					.withSelectedColorRes(R.color.bg_list_cards)
					.withTypeface(typeface)
					.withSetSelected(false);
			drawer.addItem(menuItemPerformance);
		}

		// The identifier and name arrays run in parallel and must keep the same length and order;
		// these items get no icon. Of them, 10008 and 20015 start an activity or a browser from
		// the click handler, while 10006 and 10009 go through changeScreen.
		final long[] planIds = {10006L, 10008L, 10009L, 20015L};
		final int[] planNames = {R.string.visits_plan, R.string.visits_manager, R.string.unrealized_visits, R.string.affiliates};
		for(int i = 0; i < planIds.length; i++)
			drawer.addItem(new PrimaryDrawerItem().withName(context.getString(planNames[i])).withIdentifier(planIds[i])
					.withSelectedColorRes(R.color.bg_list_cards).withTypeface(typeface).withSetSelected(false));

		// The start-visit item needs ZmApplication.isLifecare and session flag 3;
		// refreshAfterCompanyChange repeats this test after a profile change.
		if(ZmApplication.isLifecare(context) && app.getSession().getBoolean(3, false))
		{
			final PrimaryDrawerItem menuItemStartVisit = (PrimaryDrawerItem)new PrimaryDrawerItem()
					.withName(context.getString(R.string.start_a_visit))
					.withIdentifier(10002L)
					.withIcon(GoogleMaterial.Icon.gmd_location_on)
					.withSelectedColorRes(R.color.bg_list_cards)
					.withTypeface(typeface)
					.withSetSelected(false);
			drawer.addItem(menuItemStartVisit);
		}

		if(app.getSession().getBoolean(17, false))
			needsSync = true;

		drawer.setOnDrawerItemClickListener(onDrawerItemClick);
		drawer.setOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(View view, int position, IDrawerItem menuItem)
			{
				final long identifier = menuItem.getIdentifier();
				// With Logger.debugEnabled set, long-pressing the home item opens DebugActivity.
				if(Logger.debugEnabled)
				{
					if(identifier == 10000L)
					{
						startActivity(new Intent(context, DebugActivity.class));
					}
				}
				return false;
			}
		});

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		isVisible = true;

		// ZmApplication keeps these runnables and decides when to run them. One sends the user to
		// the permissions screen; the other reloads profiles after a company update.
		ZmApplication.registerPermissionsCallback(permissionsRunnable);

		ZmApplication.registerCompaniesCallback(companiesSuccessRunnable);

		//storing original drawer item
		lastSelectedPosition = drawer.getCurrentSelectedPosition();

		//registering pause/resume location sharing on header
		if(accountHeader != null && context != null)
		{
			View headerLayout = accountHeader.getView();
			if(headerLayout != null)
			{
				ImageView ivPauseLocation = headerLayout.findViewById(R.id.ivPauseLocation);
				// The header icon is set from the current pause state before the tap listener is
				// attached.
				if(isLocationSharingPaused())
				{
					showResumeLocationIcon();
				}
				else
				{
					showPauseLocationIcon();
				}
				ivPauseLocation.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// A tap resumes sharing when it is paused; otherwise it asks how long to
						// pause.
						if(isLocationSharingPaused())
							resetSync();
						else showStopSharingLocationDialog();
					}
				});

				//registering callback for pause/resume location sharing
				ZmApplication.setActivityListener(new Runnable()
				{
					@Override
					public void run()
					{
						if(isLocationSharingPaused())
							showResumeLocationIcon();
						else showPauseLocationIcon();
					}
				});
			}
		}

		//instantiating first page based on state
		if(savedInstanceState == null)
		{
			// Runs only on a fresh start, since after recreation the fragment manager restores the
			// container. A blocked company goes straight to its screen. Otherwise the empty
			// container makes changeScreen create MainFragment as the "MainFragment" base entry.
			if(!handleBlockedCompany(selectedProfile))
				changeScreen(10000L, false, false);
		}

		//refreshing drawer items
		refreshDrawerItems();

		/**
		 * Synchronize all appUser and company for first time.
		 */
		if(context != null && prefs != null && prefs.get("firstSync") == null)
		{

			// Runs only while "firstSync" is unset. The preference is stored right after the
			// thread starts, so a failed sync does not make this run again.
			final CompanyStore companyStore = CompanyStoreFactory.create(context);
			final PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(context);
			final Calendar instance = Calendar.getInstance();

			new Thread(new SyncDayRunnable(MainActivity.this, companyStore, visitStore, instance)).start();

			prefs.put("firstSync", "" + CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
		}

		//check version of the app
		checkAppVersion();
		//registering for version check callback
		ZmApplication.registerVersionCallback(checkVersionRunnable);
		firebaseAnalytics.logEvent("mainScreen_actSelf__A__open", null);
	}

	private void clearIntentData()
	{
		Intent it = getIntent();
		if(it == null) return;
		it.setAction(null);
		it.setData(null);
	}

	/**
	 * Invoked on the main thread.
	 *
	 * @param holder
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final PhaseHolder holder)
	{
		// Phases 1, 4 and 6 refresh the pending-visits badge; other phases are ignored. Events
		// sent while the activity is stopped are missed, so onResume refreshes the badge itself.
		if(holder == null) return;
		int code = holder.getPhase();
		if(code == 1 || code == 4 || code == 6)
			updatePendingVisitsBadge();
	}

	/**
	 * Invoked on the main thread.
	 *
	 * @param holder
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final CodeHolder holder)
	{
		if(holder == null) return;
		// Index 3 starts a test-customer thread only when the "createCustomerTest" preference
		// parses as true; Boolean.valueOf accepts only "true", ignoring case.
		if(holder.getIndex() == 3)
		{
			String teste = prefs.get("createCustomerTest");
			if(!TextUtils.isEmpty(teste))
			{
				boolean tester = Boolean.valueOf(teste);
				if(tester)
				{
					new Thread(new CreateTestCustomerRunnable(MainActivity.this)).start();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	public final void showFragment(BaseFragment fragment)
	{
		// Every screen is tagged with MainFragment's simple name. Only MainFragment gets the
		// back-stack name "MainFragment", which onKeyUp pops back to. Each call adds a back-stack
		// entry, even when the same screen is shown again.
		final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.frame_container, fragment, MainFragment.class.getSimpleName());
		String back = fragment instanceof MainFragment ? "MainFragment" : null;
		trans.addToBackStack(back);
		trans.commit();
	}

	public final void selectDrawerItem(long identifier)
	{
		// Passing false sets the selection without firing the click listener, so no screen change
		// follows.
		if(drawer != null)
			drawer.setSelection(identifier, false);
	}

	public final void openScreen(long identifier)
	{
		// Unforced, so changeScreen's blocked-company guard and first-start branch both apply.
		changeScreen(identifier, false, false);
	}

	public final void changeScreen(long identifier, boolean forceChange, boolean forceManualCheckin)
	{
		// Refreshes the options menu before any of the returns below.
		invalidateOptionsMenu();
		BaseFragment fragment = null;
		FragmentTransaction trans = null;
		FragmentManager fManager = getSupportFragmentManager();
		Fragment currentFragment = fManager.findFragmentById(R.id.frame_container);
		// changeScreen does not replace CompanyBlockedFragment unless forced.
		if(!forceChange && currentFragment != null && currentFragment instanceof CompanyBlockedFragment)
			return;
		// On first start the identifier is ignored and MainFragment is added as the "MainFragment"
		// back-stack entry; the back-stack listener is registered here.
		if(!forceChange && currentFragment == null)
		{
			// instantiating frame container for the first time
			fManager.addOnBackStackChangedListener(this);
			trans = fManager.beginTransaction();
			fragment = new MainFragment();
			trans.replace(R.id.frame_container, fragment, MainFragment.class.getSimpleName());
			trans.addToBackStack("MainFragment");
			trans.commit();
			return;
		}
		else
		{
			// Identifiers not listed, including home (10000) and today's visits (10015), fall
			// through to MainFragment.
			if(identifier == 10014L)
				fragment = new AddContributorFragment();
			else if(identifier == 10005L)
				fragment = new CustomersPortfolio();
			else if(identifier == 10003L)
				fragment = new VisitsHistory();
			else if(identifier == 10001L)
				fragment = new DatePlannedVisitsFragment();
			else if(identifier == 10002L)
			{
				// Visits left open from earlier days block a new manual check-in even when
				// forceManualCheckin is true. A check-in in progress blocks it only when
				// forceManualCheckin is false.
				int pendingToday = countPendingVisitsToday();
				if(pendingToday > 0)
				{
					showPendingVisitsDialog();
					return;
				}
				if(!forceManualCheckin && hasPendingCheckin())
				{
					showCheckinExistsDialog();
					return;
				}
				fragment = new ManualCheckinFragment();
			}
			else if(identifier == 10004L)
				fragment = new UnfinishedVisitsFragment();
			else if(identifier == 10010L)
			{
				if(ZmApplication.isLifecare(context))
					fragment = new CompanyInfoFragment();
				else fragment = new WorkforceCompanyInfo();
			}
			else if(identifier == 10006L)
				fragment = new VisitsPlanFragment();
			else if(identifier == 10007L)
				fragment = new QuizListFragment();
			else if(identifier == 10009L)
				fragment = new UnrealizedVisitsFragment();
			else if(identifier == 10011L)
				fragment = new PerformanceFragment();
			else if(identifier == 10012L)
				fragment = new NotificationsHistoryFragment();
			else if(identifier == 10013L)
				fragment = new CompanyBlockedFragment();
			else
				fragment = new MainFragment();
			if(fragment instanceof MainFragment)
			{
				// MainFragment's pager position is static, so it is switched before the
				// same-screen check below. Example: on MainFragment page 0, choosing 10015 sets
				// page 1 and then returns without a transaction, because a MainFragment is already
				// on top.
				int pagerItem = MainFragment.getPagerPosition();
				if(pagerItem == 1 && identifier == 10000L)
					MainFragment.setPagerItem(0);
				else if(pagerItem == 0 && identifier == 10015L)
					MainFragment.setPagerItem(1);
			}
			if(currentFragment != null)
			{
				String newTag = fragment.getClass().getSimpleName();
				String entryTag = currentFragment.getClass().getSimpleName();
				// Opening the screen that is already on top adds nothing to the back stack.
				if(newTag.equals(entryTag))
					return;
			}

			trans = fManager.beginTransaction();
			trans.replace(R.id.frame_container, fragment, MainFragment.class.getSimpleName());
			// Unnamed entries are popped by the back handler down to the "MainFragment" entry.
			trans.addToBackStack(null);
			trans.commit();
		}
	}

	public final BaseFragment getCurrentFragment()
	{
		// Assumes every fragment placed in the container extends BaseFragment; returns null when
		// the container is empty.
		return (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	public final PanelAccess getCurrentAppUser()
	{
		// This method and getCurrentCompany return null when the header, the store or the active
		// profile is missing; the profile identifier serves as the app user id.
		if(accountHeader == null) return null;
		if(appUserDao == null) return null;
		if(accountHeader.getActiveProfile() == null) return null;
		final Long currentProfileId = accountHeader.getActiveProfile().getIdentifier();
		return appUserDao.getById(currentProfileId);
	}

	public final Company2 getCurrentCompany()
	{
		if(accountHeader == null) return null;
		if(companyDao == null) return null;
		if(accountHeader.getActiveProfile() == null) return null;
		final Long currentProfileId = accountHeader.getActiveProfile().getIdentifier();
		return companyDao.getByAppUserId(currentProfileId.longValue());
	}

	public final void reselectCurrentItem()
	{
		// Shows a wait toast and restores the selection recorded in lastSelectedPosition without
		// firing the click listener.
		showToast(context.getString(R.string.wait_task_finished), Toast.LENGTH_SHORT);
		drawer.setSelectionAtPosition(lastSelectedPosition, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Returning from the token-login custom tab lands here: the pending session is logged out
		// and the overlay hidden.
		if(tokenLogin != null && tokenLoginPending)
		{
			showLoading(false);
			tokenLogin.logout();
			tokenLoginPending = false;
		}

		updatePendingVisitsBadge();

		//adding forms drawer item
		addPendingFormsItem();
		//updating notification item drawer
		updateNotificationsBadge(false);

		// Each resume creates a new runnable and handler that run 6000 ms later; onDestroy removes
		// only the most recent one.
		resumeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Logger.log("ZmApplication", "activityResumed(handler)");
				ZmApplication.notifyActivityResumed();
			}
		};
		resumeHandler = new Handler();
		resumeHandler.postDelayed(resumeRunnable, 6000L);

		// With any permission missing, the rest of onResume waits for a later resume after
		// PermissionsActivity. That covers location, the version check, rating, recorded results,
		// links and notifications.
		if(PermissionsActivity.hasMissingPermissions(context))
		{
			//If has at least one permission requested but not granted, go to PermissionActivity
			Intent it = new Intent(context, PermissionsActivity.class);
			startActivity(it);
			return;
		}

		//start acquiring location data
		startLocationAcquisition();

		//check version of the app
		checkAppVersion();

		//checking if needs to show rating dialog
		showRatingDialog(false, "RatingMainActivity");

		// Results recorded by onActivityResult are applied here because onActivityResult runs
		// before onResume.
		if(pendingIncompleteRegister)
		{
			pendingIncompleteRegister = false;
			if(popIncompleteFragment)
				popFragment();
			showFragment(new IncompleteRegisterFragment());
		}

		if(pendingVisitTimestamp > 0)
		{
			DatePlannedVisitsFragment frag = new DatePlannedVisitsFragment();
			Bundle bdl = new Bundle();
			bdl.putInt("timestamp", pendingVisitTimestamp);
			frag.setArguments(bdl);
			// Reset before showing so the next resume does not open the screen again.
			pendingVisitTimestamp = -1;
			showFragment(frag);
		}

		if(pendingAddContributor)
		{
			pendingAddContributor = false;
			selfActivity.openScreen(10014L);
		}

		// Deep links: with an action set and one of the app's two custom schemes, the host picks
		// the target. Any other scheme with a non-empty path uses only the names of its query
		// parameters. Intent data is cleared before dispatch so later resumes ignore it.
		// drawer.setSelection fires the click handler, so its busy and paused-location checks
		// still apply.
		Intent it = getIntent();

		if(it != null)
		{
			if(!TextUtils.isEmpty(it.getAction()))
			{
				Uri data = it.getData();
				if(data != null)
				{
					String scheme = data.getScheme();
					if(scheme.equalsIgnoreCase("zworkforce") || scheme.equalsIgnoreCase("zlifecare"))
					{
						String host = data.getHost();
						if(!TextUtils.isEmpty(host))
						{
							clearIntentData();
							// Names and digits mean the same: home/1, schedule/2, portfolio/3,
							// history/4, guide/5 and support/6. Schedule opens ScheduleVisit for
							// request 1090, whose result sets pendingVisitTimestamp.
							if(host.equalsIgnoreCase("home") || host.equalsIgnoreCase("1"))
							{
								drawer.setSelection(10000L);
							}
							else if(host.equalsIgnoreCase("schedule") || host.equalsIgnoreCase("2"))
							{

								Intent scheduleIntent = new Intent(selfActivity, ScheduleVisit.class);

								Bundle extras = new Bundle();
								extras.putLong("appUserId", selfActivity.getCurrentAppUser().getAppUserId());
								scheduleIntent.putExtras(extras);
								selfActivity.startActivityForResult(scheduleIntent, 1090);
							}
							else if(host.equalsIgnoreCase("portfolio") || host.equalsIgnoreCase("3"))
							{
								drawer.setSelection(10005L);
							}
							else if(host.equalsIgnoreCase("history") || host.equalsIgnoreCase("4"))
							{
								drawer.setSelection(10003L);
							}
							else if(host.equalsIgnoreCase("guide") || host.equalsIgnoreCase("5"))
							{
								selfActivity.openInteractiveGuide();
							}
							else if(host.equalsIgnoreCase("support") || host.equalsIgnoreCase("6"))
							{
								selfActivity.openSupport();
							}
						}
					}
					else
					{
						if(!TextUtils.isEmpty(data.getPath()))
						{
							Set<String> setVals = data.getQueryParameterNames();
							if(setVals != null && setVals.size() > 0)
							{
								clearIntentData();
								// The first match in this order wins, and a parameter's value is
								// never read. Example: a query naming both history and home
								// selects home (10000).
								if(setVals.contains("home") || setVals.contains("1"))
								{
									drawer.setSelection(10000L);
								}
								else if(setVals.contains("schedule") || setVals.contains("2"))
								{
									Intent scheduleIntent = new Intent(selfActivity, ScheduleVisit.class);

									Bundle extras = new Bundle();
									extras.putLong("appUserId", selfActivity.getCurrentAppUser().getAppUserId());
									scheduleIntent.putExtras(extras);
									selfActivity.startActivityForResult(scheduleIntent, 1090);
								}
								else if(setVals.contains("portfolio") || setVals.contains("3"))
								{
									drawer.setSelection(10005L);
								}
								else if(setVals.contains("history") || setVals.contains("4"))
								{
									drawer.setSelection(10003L);
								}
								else if(setVals.contains("guide") || setVals.contains("5"))
								{
									selfActivity.openInteractiveGuide();
								}
								else if(setVals.contains("support") || setVals.contains("6"))
								{
									selfActivity.openSupport();
								}
							}
						}
					}
				}
			}
		}

		//handling actions from payloads
		handlePayloadAction();

		//checks if is necessary to handle a notification request to forward application to appro screen
		Intent myIntent = getIntent();
		// A notificationType of 0 or more is acted on once: the extra is removed and the intent
		// data cleared first. 0 opens ScheduleVisit; 1, 2 and 3 take the first visit with status
		// p, s/soff or f/foff from the store's ordered query.
		if(myIntent != null && myIntent.getExtras() != null)
		{
			Integer notifType = myIntent.getIntExtra("notificationType", -1);
			if(notifType.intValue() >= 0)
			{
				myIntent.removeExtra("notificationType");
				clearIntentData();
				if(notifType.intValue() == 0)
				{
					Intent visitIntent = new Intent(selfActivity, ScheduleVisit.class);
					Bundle args = new Bundle();

					args.putLong("appUserId", selfActivity.getCurrentAppUser().getAppUserId());
					visitIntent.putExtras(args);
					startActivityForResult(visitIntent, 1090);
				}
				else
				{
					PlannedVisitStore visitsRepository = PlannedVisitStoreFactory.create(context);
					if(notifType.intValue() == 1)
					{
						List<Visit> visitsPending = visitsRepository.getByArgsOrdered(new String[]{"p"});
						if(visitsPending.size() > 0)
						{
							Visit plVisit = visitsPending.get(0);
							int startDateVisit = plVisit.getStartTime(true);
							int currentDateSecs = CommonUtils.currentSeconds();
							// Check-in opens only once the visit's start time has been reached;
							// before that, nothing opens.
							if(currentDateSecs >= startDateVisit)
							{
								Bundle args = new Bundle();
								args.putLong("plannedVisitId", plVisit.getRowId());
								CheckinFragment frag = new CheckinFragment();
								// Arguments reach the fragment through a static reader instead of
								// setArguments; CheckoutFragment.loadVisitIds below works the same
								// way.
								CheckinFragment.readArguments(args);
								showFragment(frag);
							}
						}
					}
					else if(notifType.intValue() == 2)
					{
						List<Visit> visitsPending = visitsRepository.getByArgsOrdered(new String[]{"s", "soff"});
						if(visitsPending.size() > 0)
						{
							Visit plVisit = visitsPending.get(0);
							Bundle args = new Bundle();
							args.putLong("plannedVisitForeignId", plVisit.getPlannedVisitForeignId());
							args.putLong("accomplishedId", plVisit.getAccomplishedId());
							args.putLong("id", plVisit.getRowId());
							CheckoutFragment frag = new CheckoutFragment();
							CheckoutFragment.loadVisitIds(args);
							showFragment(frag);
						}

					}
					else if(notifType.intValue() == 3)
					{
						List<Visit> visitsPending = visitsRepository.getByArgsOrdered(new String[]{"f", "foff"});
						if(visitsPending.size() > 0)
						{
							Visit plVisit = visitsPending.get(0);
							Logger.log("TraceMainActivity", "plVisit.accomplishedVisitId: " + plVisit.getAccomplishedId());
							// With an accomplished id, a stored visit opens the service screen
							// directly. When the visit is not stored yet, it is synced first and
							// CountHolder continues from there. Without an id the planned visits
							// are synced first and the Dashboard's phase 3/4 handler goes on.
							if(plVisit.getAccomplishedId() > -1)
							{
								Logger.log("TraceMainActivity", "(2)");
								AccomplishedVisit2 acc = com.brarinix.zoemob.api.company.CompanyStoreFactory.create(selfActivity)
										.getById(plVisit.getAccomplishedId());
								// Stored before branching so the CountHolder handler can reopen
								// this visit after a sync.
								lastAccomplishedVisitId = plVisit.getAccomplishedId();
								if(acc == null)
								{
									Logger.log("TraceMainActivity", "(3)");
									syncCheckinsAndHistory(true);
								}
								else
								{
									Logger.log("TraceMainActivity", "(4)");
									Intent visitIntent = new Intent(selfActivity, VisitServiceActivity.class);
									visitIntent.putExtra("appUserId", getCurrentAppUser().getAppUserId());
									visitIntent.putExtra("companyId", getCurrentCompany().getCompanyForeignId());
									visitIntent.putExtra("accomplishedVisitId", acc.getAccomplishedVisitId());
									// The result of request 1092 can ask for the
									// incomplete-register screen on the next resume.
									startActivityForResult(visitIntent, 1092);
								}
							}
							else
							{
								Logger.log("TraceMainActivity", "(1)");
								syncCheckinsAndHistory(false);
							}
						}
					}
				}
			}
		}
	}

	/** True once after syncCheckinsAndHistory(false); the Dashboard then syncs and opens the history. */
	public boolean takeSyncCheckins()
	{
		boolean pending = syncCheckins;
		syncCheckins = false;
		return pending;
	}

	private void syncCheckinsAndHistory(final boolean triggerEvent)
	{
		Logger.log("TraceMainActivity", "syncCheckinsAndHistory(0)");
		// The overlay is shown only on the visit-service path; the CountHolder handler hides it
		// when the sync reports back.
		if(triggerEvent)
			selfActivity.showLoading(true);
		new Thread(new Runnable()
		{
			public void run()
			{
				if(!triggerEvent)
				{
					Logger.log("TraceMainActivity", "syncCheckinsAndHistory(1)");
					// Set before the sync starts, so takeSyncCheckins can see it while the sync
					// runs.
					syncCheckins = true;
					PlannedVisitStore visitsRepository = PlannedVisitStoreFactory.create(selfActivity);
					visitsRepository.syncAll();
				}
				else
				{
					// Set before the sync starts, so the CountHolder event from this sync is
					// recognised.
					pendingVisitService = true;
					// The window reaches 864000 seconds (ten days of 86400 seconds) on each side
					// of now. Example: at second 2000000 the range is 1136000 to 2864000.
					int initialDate10DaysBefore = CommonUtils.currentSeconds() - 864000;
					int finalDate10DaysFuture = CommonUtils.currentSeconds() + 864000;
					Logger.log("TraceMainActivity", "syncCheckinsAndHistory(2)");
					com.brarinix.zoemob.api.company.CompanyStoreFactory.create(selfActivity)
							.syncRange(initialDate10DaysBefore, finalDate10DaysFuture);
				}
			}
		}).start();
	}

	private void handlePayloadAction()
	{
		String payload;
		Intent it = getIntent();
		// Reads a JSON "payload" extra once: the extra is removed and the intent data cleared
		// before parsing. Its "action" array lists names, each naming an object in the same
		// payload. Example:
		// {"action":["cmdSyncZfCustomer"],"cmdSyncZfCustomer":{"zfCustomerId":"7","zfAppUserId":"3"}}
		// makes app user 3 current and opens customer 7 with syncCustomer true. Other actions are
		// ignored, and any parse error is logged.
		if(it == null) return;
		Bundle bundle = it.getExtras();
		if(bundle == null) return;
		if(!bundle.containsKey("payload"))
			return;
		payload = bundle.getString("payload");
		it.removeExtra("payload");
		if(TextUtils.isEmpty(payload))
			return;

		clearIntentData();

		JSONObject payloadJSON;
		try
		{
			payloadJSON = new JSONObject(payload);
			if(!payloadJSON.has("action"))
				return;

			JSONArray actions = payloadJSON
					.getJSONArray("action");

			if(actions != null && actions.length() > 0)
			{
				for(int index = 0; index < actions.length(); index++)
				{
					String actionName = actions.getString(index);
					if(payloadJSON.has(actionName))
					{
						JSONObject actionJSON = payloadJSON.getJSONObject(actionName);
						if(actionName.equalsIgnoreCase("cmdSyncZfCustomer")
								&& actionJSON.has("zfCustomerId")
								&& actionJSON.has("zfAppUserId"))
						{
							// sync customer
							Long zfCustomerId = Long
									.valueOf(actionJSON
											.getString("zfCustomerId"));
							// Both ids are read with getString and parsed, so a value that is not
							// a whole number throws and ends in the catch below.
							Long zfAppUserId = Long
									.valueOf(actionJSON
											.getString("zfAppUserId"));

							PanelAccess appUser = appUserDao.getById(zfAppUserId);
							if(appUser != null)
							{
								// Passing true fires onProfileSelected, so the usual
								// company-change handling runs before the customer screen opens.
								accountHeader.setActiveProfile(appUser.getAppUserId(), true);
								Bundle bundleArg = new Bundle();
								bundleArg.putLong("customerId", zfCustomerId);
								bundleArg.putBoolean("isFromAdapter", false);
								bundleArg.putBoolean("syncCustomer", true);
								CustomerMainFragment fragment = new CustomerMainFragment();
								CustomerMainFragment.loadArguments(bundleArg);
								selfActivity.showFragment(fragment);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Logger.logException(e);
			Logger.log(getClass().getName(), "Error to load payload from notification intent");
		}
	}

	private void showCheckinExistsDialogInline()
	{
		// Shown when the start-visit item is chosen while sharing is paused. Confirming resumes
		// sharing, then opens the start-visit screen through changeScreen, whose pending-visit
		// checks still apply.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.context, R.style.customAlertDialogStyle);
		builder.setTitle(MainActivity.this.context.getString(R.string.location_is_stopped_checkin_dialog_title));
		builder.setMessage(MainActivity.this.context.getString(R.string.location_is_stopped_checkin));
		builder.setPositiveButton(MainActivity.this.context.getString(R.string.location_is_stopped_checkin_positive_btn),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						resetSync();
						openScreen(10002L);
					}
				});
		builder.setNegativeButton(MainActivity.this.context.getString(R.string.dialog_check_btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		builder.show();
	}

	void showStopSharingLocationDialog()
	{
		if(context == null) return;
		// For each radio button the first matching state wins: pressed gives primary_dark,
		// disabled and unchecked give primary, and checked gives primary_dark.
		ColorStateList colorStateList = new ColorStateList(new int[][]{{android.R.attr.state_pressed},
				{-android.R.attr.state_enabled}, {-android.R.attr.state_checked}, {android.R.attr.state_checked}},
				new int[]{ContextCompat.getColor(context, R.color.primary_dark),
						ContextCompat.getColor(context, R.color.primary),
						ContextCompat.getColor(context, R.color.primary),
						ContextCompat.getColor(context, R.color.primary_dark)});
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_stop_sharing_location, null, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
		builder.setTitle(getString(R.string.pause_location));
		builder.setView(dialogView);
		final AppCompatRadioButton rbFifteenMinutes = dialogView.findViewById(R.id.stopFifteenMinutes);
		final AppCompatRadioButton rbThirtyMinutes = dialogView.findViewById(R.id.stopThirtyMinutes);
		final AppCompatRadioButton rbOneHour = dialogView.findViewById(R.id.stopOneHour);
		final AppCompatRadioButton rbTwoHours = dialogView.findViewById(R.id.stopTwoHours);
		rbFifteenMinutes.setSupportButtonTintList(colorStateList);
		rbFifteenMinutes.setHighlightColor(ContextCompat.getColor(context, R.color.primary));
		rbThirtyMinutes.setSupportButtonTintList(colorStateList);
		rbThirtyMinutes.setHighlightColor(ContextCompat.getColor(context, R.color.primary));
		rbOneHour.setSupportButtonTintList(colorStateList);
		rbOneHour.setHighlightColor(ContextCompat.getColor(context, R.color.primary));
		rbTwoHours.setSupportButtonTintList(colorStateList);
		rbTwoHours.setHighlightColor(ContextCompat.getColor(context, R.color.primary));
		// Labels are built from a number and a unit string, matching the minute values 15, 30, 60
		// and 120 set by the checked-change listener below.
		String hour = selfActivity.getString(R.string.hour);
		String hours = selfActivity.getString(R.string.hours);
		String minutes = selfActivity.getString(R.string.minutes);
		rbFifteenMinutes.setText("15 " + minutes);
		rbThirtyMinutes.setText("30 " + minutes);
		rbOneHour.setText("1 " + hour);
		rbTwoHours.setText("2 " + hours);
		builder.setPositiveButton(getString(R.string.pause), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// syncStatus holds the selected pause length
				if(syncStatus > 0)
				{
					// Nothing happens when no option was picked since the last resetSync, because
					// syncStatus is then 0 or -1.
					LocationEngine.stopSharingFor(context, syncStatus);
					showResumeLocationIcon();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		((RadioGroup)dialogView.findViewById(R.id.rgStopSharingLocation))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						if(checkedId == rbFifteenMinutes.getId())
							syncStatus = 15;
						else if(checkedId == rbThirtyMinutes.getId())
							syncStatus = 30;
						else if(checkedId == rbOneHour.getId())
							syncStatus = 60;
						else if(checkedId == rbTwoHours.getId())
							syncStatus = 120;
					}
				});
		builder.show();
	}

	private void showRatingDialog(boolean force, String screenOrigin)
	{
		// Appears only over MainFragment. Unless forced, it needs the "askAppRatingFirstShow"
		// preference to be empty and session time 15 to be strictly in the past. Example: a stored
		// 1000 shows nothing at second 1000 and shows the dialog at 1001, while refreshDrawerItems
		// already adds the rating item at 1000.
		final BaseFragment baseFragment = getCurrentFragment();
		if(baseFragment == null) return;
		if(!(baseFragment instanceof MainFragment)) return;

		if(!force)
		{
			String askAppRatingFirstShow = prefs.get("askAppRatingFirstShow");
			if(!TextUtils.isEmpty(askAppRatingFirstShow))
				return;
			String ratingTime = app.getSession()
					.getString(15);
			if(TextUtils.isEmpty(ratingTime)) return;
			int askRatingTime = Integer.valueOf(ratingTime);
			if(CommonUtils.longMillisToSeconds(System.currentTimeMillis()) <= askRatingTime)
				return;
		}
		AppRatingDialog dialog = new AppRatingDialog(selfActivity, prefs, eventLogger, screenOrigin);
		dialog.show(getSupportFragmentManager(), "ratingDialog");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	public void onPause()
	{
		super.onPause();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			bundle.clear();
		}
	}

	private void checkAppVersion()
	{
		// Both versions are compared as floats; if either cannot be read or parsed, both become
		// 1.0 and no update is required. Example: server "2.5" against device "2.4", with
		// "appVersionHasUpdate" equal to "2", opens the mandatory-update screen in a new cleared
		// task and finishes this one.
		Float versionServer;
		Float versionDevice;
		try
		{
			String serverVersion = prefs.get("appVersionServer");
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionServer = Float.valueOf(serverVersion);
			versionDevice = Float.valueOf(appVersion);

		}
		catch(Exception e)
		{
			versionServer = 1.0F;
			versionDevice = 1.0F;
		}
		boolean needsUpdate = versionServer
				.compareTo(versionDevice) > 0;

		String pRefsVersion = prefs
				.get("appVersionHasUpdate");

		if((needsUpdate) && pRefsVersion.equalsIgnoreCase("2"))
		{
			Intent intent = new Intent(context,
					AppVersionMandatoryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
	}

	private void startLocationAcquisition()
	{
		// Does nothing without fine-location permission. The LocationEngine instance is fetched
		// once and kept; prepareLocation runs before every forced update request.
		if(!PermissionUtils.hasPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION)) return;
		if(dataAcquirer == null)
			dataAcquirer = LocationEngine
					.getInstance(app);
		app.prepareLocation();
		dataAcquirer.startForceLocationUpdates();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Requests 1092, 1090 and 1091 only record flags or a timestamp here, and onResume, which
		// runs afterwards, acts on them. Any other request code goes to the fragment in the
		// container.
		if(requestCode == 1092)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				pendingIncompleteRegister = data.getBooleanExtra("gotToIncompleteRegister", false);
				popIncompleteFragment = data.getBooleanExtra("popFragmentIncomplete", true);
			}
		}
		else if(requestCode == 1090)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				//Get timestamp to reload schedule fragment date
				if(data == null) return;
				pendingVisitTimestamp = data.getIntExtra("timestamp", -1);
				data.removeExtra("timestamp");
			}
		}
		else if(requestCode == 1091)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if(data == null) return;
				pendingAddContributor = data.getBooleanExtra("goToAddContributor", false);
				data.removeExtra("goToAddContributor");
			}
		}
		else
		{
			//delivering result to the current fragment
			try
			{
				BaseFragment mContent = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.frame_container);
				if(mContent != null)
					mContent.onActivityResult(requestCode, resultCode, data);
			}
			catch(Exception e)
			{
				Logger.log(getClass().getSimpleName(), "Error to deliver resultinfo!");
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isStarted = true;
		// Registering here and unregistering in onStop limits EventBus delivery to the time the
		// activity is started.
		EventBus.getDefault().register(this);
		isVisible = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		isStarted = false;
		EventBus.getDefault().unregister(this);

		//clearing intent extras
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			bundle.clear();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(outState == null)
		{
			outState = new Bundle();
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Invoked on the main thread.
	 *
	 * @param cntHolder
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CountHolder cntHolder)
	{
		// Acts only after a sync started by syncCheckinsAndHistory(true). It consumes the flag
		// and hides the loading overlay. It opens the synced visit when it now exists and falls
		// back to visit history otherwise.
		if(pendingVisitService)
		{
			selfActivity.showLoading(false);
			pendingVisitService = false;
			// lastAccomplishedVisitId is static, so it can still hold the id from an earlier
			// notification; a null or negative value goes straight to visit history.
			if(lastAccomplishedVisitId != null && lastAccomplishedVisitId >= 0)
			{
				boolean exist = com.brarinix.zoemob.api.company.CompanyStoreFactory.create(selfActivity)
						.getById(lastAccomplishedVisitId) != null;
				if(exist)
				{
					Intent it = new Intent(selfActivity, VisitServiceActivity.class);
					it.putExtra("appUserId", getCurrentAppUser().getAppUserId());
					it.putExtra("companyId", getCurrentCompany().getCompanyForeignId());
					it.putExtra("accomplishedVisitId", lastAccomplishedVisitId);
					selfActivity.startActivityForResult(it, 1092);
				}
				else
				{
					selfActivity.showLoading(false);
					pendingVisitService = false;
					selfActivity.openScreen(10003L);
				}
			}
			else
			{
				selfActivity.openScreen(10003L);
			}
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Only the first down event of a back press is consumed and tracked, so onKeyUp sees it as
		// tracked; repeats go to super.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		// Order: an open drawer closes first, then a busy state keeps the selection, then a
		// fragment that is not retaining state gets false without super being called. After that,
		// MainFragment handles back itself, the listed detail screens pop one entry, and any other
		// screen pops back to the "MainFragment" entry, keeping it.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
		{
			//closing the navigation drawer if it is open
			if(drawer != null && drawer.isDrawerOpen())
			{
				drawer.closeDrawer();
				return true;
			}

			// while a task is running, keep the current item selected
			if(isBusy)
			{
				reselectCurrentItem();
				return true;
			}

			FragmentManager fManager = getSupportFragmentManager();
			BaseFragment frag = (BaseFragment)fManager.findFragmentById(R.id.frame_container);
			if(frag != null && !frag.isRetainingState())
			{
				return false;
			}
			if(frag instanceof MainFragment)
			{
				((MainFragment)frag).handleBackPressed();
			}
			else if(frag instanceof CustomerFragment ||
					frag instanceof CustomerMainFragment ||
					frag instanceof CheckinMainFragment ||
					frag instanceof CheckoutFragment ||
					frag instanceof CheckoutReportFragment ||
					frag instanceof CancelReportFragment ||
					frag instanceof PatientMainFragment ||
					frag instanceof IncompleteRegisterFragment)
			{
				fManager.popBackStack();
			}
			else fManager.popBackStack("MainFragment", 0);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	public final boolean popFragment()
	{
		FragmentManager fManager = getSupportFragmentManager();
		int stackCount = fManager.getBackStackEntryCount();
		// Returns true only if an entry existed; popBackStack is asynchronous, so the pop has not
		// happened yet when this returns.
		if(stackCount > 0)
		{
			fManager.popBackStack();
			return true;
		}
		return false;
	}

	/**
	 * Keeps the drawer selection and lastSelectedPosition in step with the screen on top after a
	 * back-stack change, so that back navigation does not leave the popped screen's item selected.
	 * Only MainFragment is matched here: its pager pages are home (10000) and today's visits
	 * (10015), as in changeScreen. Other screens keep the selection made when they were opened.
	 */
	@Override
	public void onBackStackChanged()
	{
		if(drawer == null) return;
		if(getCurrentFragment() instanceof MainFragment)
		{
			long identifier = MainFragment.getPagerPosition() == 1 ? 10015L : 10000L;
			drawer.setSelection(identifier, false);
			lastSelectedPosition = drawer.getCurrentSelectedPosition();
		}
	}

	public final void registerCompanyListener(final String tag,
											  final CompanyChangeListener listener)
	{
		// A null listener removes an existing tag; under an unknown tag it is stored as null and
		// skipped when notifying.
		if(companyListeners == null)
			companyListeners = new HashMap<String, MainActivity.CompanyChangeListener>();
		if(listener == null && companyListeners.containsKey(tag))
		{
			companyListeners.remove(tag);
			return;
		}
		companyListeners.put(tag, listener);
	}

	public final void notifyCompanyChanged(final Company2 company, final PanelAccess appUser)
	{
		// A null company leaves the subtitle unchanged, but listeners are still called with it.
		if(company != null)
		{
			if(subtitleView != null) subtitleView.setText(company.getName());
		}
		if(companyListeners != null && companyListeners.size() > 0)
		{
			Iterator<String> iTags = companyListeners.keySet().iterator();
			while(iTags.hasNext())
			{
				String tag = iTags.next();
				CompanyChangeListener listener = companyListeners
						.get(tag);
				if(listener != null)
					listener.onCompanyChanged(company, appUser);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions,
										   final int[] grantResults)
	{
		// Missing or empty arrays return before super is called. For request 5001, fine location
		// among the requested permissions starts location updates and asks for storage permission.
		// Grant results are not read here; startLocationAcquisition checks the permission itself.
		if(permissions == null || permissions.length <= 0 ||
				grantResults == null || grantResults.length <= 0) return;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 5001)
		{
			for(String permission : permissions)
			{
				if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
				{
					startLocationAcquisition();
					app.onLocationPermissionGranted();
					PermissionUtils.requestWriteStoragePermission(selfActivity);
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the last delayed resume notice, clears the shared visibility flag and detaches
		// the pause-icon listener from ZmApplication.
		super.onDestroy();

		//clearing resume handlers
		if(resumeHandler != null && resumeRunnable != null)
		{
			resumeHandler.removeCallbacks(resumeRunnable);
		}
		isVisible = false;
		ZmApplication.notifyActivityDestroyed();
		ZmApplication.setActivityListener(null);
	}

	private Runnable checkVersionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Lets ZmApplication repeat the version check while the activity is alive; the check
			// may finish the activity.
			checkAppVersion();
		}
	};

	private Runnable companiesSuccessRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Closes the profile list and the update progress dialog before reloading profiles
			// from the company store.
			if(accountHeader.isSelectionListShown())
				accountHeader.toggleSelectionList(context);
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			//reloading profiles on the account header
			if(accountHeader != null)
			{
				String appUserSelected = prefs.get("appUserSelected");
				Long selectedAppUserId = -1L;
				if(!TextUtils.isEmpty(appUserSelected))
					selectedAppUserId = Long.valueOf(appUserSelected);

				// Nothing is rebuilt unless a positive app user id is saved.
				if(selectedAppUserId > 0)
				{
					// Keeps the saved selection when it still exists; otherwise the last company's
					// app user becomes current. positionChanged is true unless the match is the
					// first company. Example: with companies for users 5, 8 and 9, a saved "8"
					// gives 8 with true, "5" gives 5 with false, and "4" gives 9 with true.
					boolean positionChanged = false;
					Long lastSelectedProfile = -1L;
					List<Company2> companies2 = companyDao.getAll();
					for(Company2 companyEntry : companies2)
					{
						if(companyEntry == null) continue;
						if(String.valueOf(companyEntry.getAppUserId()).equalsIgnoreCase(appUserSelected))
						{
							lastSelectedProfile = companyEntry.getAppUserId();
							break;
						}
						lastSelectedProfile = companyEntry.getAppUserId();
						positionChanged = true;
					}
					if(lastSelectedProfile > 0)
					{
						prefs.put("appUserSelected", "" + lastSelectedProfile);
						List<IProfile> profiles = new ArrayList<IProfile>();
						for(Company2 companyEntry : companies2)
						{
							PanelAccess appUser = appUserDao.getById(companyEntry.getAppUserId());
							if(appUser == null) continue;
							IProfile newProfile = new ProfileDrawerItem()
									.withName(companyEntry.getName())
									.withEmail(appUser.getName())
									.withIdentifier(companyEntry.getAppUserId())
									.withNameShown(true);
							profiles.add(newProfile);
						}
						IProfile updateCompaniesProfile = new ProfileSettingDrawerItem()
								.withName(getString(R.string.update_companies))
								.withIcon(GoogleMaterial.Icon.gmd_system_update_alt)
								.withIdentifier(-10L);
						profiles.add(updateCompaniesProfile);
						accountHeader.clear();
						accountHeader.setProfiles(profiles);
						// positionChanged decides whether onProfileSelected fires for the new
						// active profile.
						accountHeader.setActiveProfile(lastSelectedProfile.longValue(), positionChanged);
						selectedProfile = accountHeader.getActiveProfile();
						refreshAfterCompanyChange();
					}
				}
			}
			//updating drawer items
			updateGuideItems();

			//refreshing drawer items
			refreshDrawerItems();

			//updating session and listeners with the current company
			try
			{
				// Stores the current company's foreign id in the session and tells registered
				// listeners which company is now current; any exception is only logged.
				if(app != null)
				{
					final Company2 currentCompany = getCurrentCompany();
					if(currentCompany != null)
						app.getSession().setCurrentId(currentCompany.getCompanyForeignId());
					if(app.getSession().getBoolean(17, false))
						needsSync = true;
					final PanelAccess currentAppUser = getCurrentAppUser();
					if(currentCompany != null && currentAppUser != null)
						notifyCompanyChanged(currentCompany, currentAppUser);
				}
			}
			catch(Exception e)
			{
				Logger.log(getClass().getName(), "Error to load companyConfig on companiesSuccesHandler()");
			}
		}
	};

	private Listeners.CompanyListener companyListener = new Listeners.CompanyListener()
	{
	};

	private void refreshAfterCompanyChange()
	{
		if(drawer == null) return;
		// The selected identifier is captured first and restored at the end without firing the
		// click listener, so rebuilt items do not move the highlight.
		long currentSelection = drawer.getCurrentSelection();
		//updating pending visits badge
		updatePendingVisitsBadge();

		//adding forms drawer item
		addPendingFormsItem();

		//updating guide items
		updateGuideItems();

		updateNotificationsBadge(false);

		//re-adding the start visit item when allowed
		drawer.removeItem(10002L);
		// The start-visit item is removed and added again only if the new company's session allows
		// it, so it always ends up last.
		if(ZmApplication.isLifecare(context) && app.getSession().getBoolean(3, false))
		{
			final PrimaryDrawerItem menuItemStartVisit = (PrimaryDrawerItem)new PrimaryDrawerItem()
					.withName(context.getString(R.string.start_a_visit))
					.withIcon(GoogleMaterial.Icon.gmd_location_on)
					.withIdentifier(10002L)
					.withSetSelected(false);
			drawer.addItem(menuItemStartVisit);
		}
		drawer.setSelection(currentSelection, false);
	}

	private Runnable permissionsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			//If has at least one permission requested but not granted, go to PermissionActivity
			if(PermissionsActivity.hasMissingPermissions(context))
			{
				// Runs when ZmApplication calls it and starts PermissionsActivity while any
				// permission is still missing.
				Intent it = new Intent(context, PermissionsActivity.class);
				startActivity(it);
			}
		}
	};

	/**
	 * Created during construction on the main thread, so the plain Handler constructor binds it to
	 * the main looper and the account-update thread can post to it. what 1 means the update
	 * succeeded and starts a forced status sync, leaving the progress dialog for
	 * companiesSuccessRunnable to dismiss. Any other value dismisses it and shows an error toast.
	 */
	final Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what != 1)
			{
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if(toast != null) toast.cancel();
				toast = Toast.makeText(context, R.string.update_account_companies_error, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				// An explicit update is not held back by the 20 s throttle of the periodic sync.
				try
				{
					SyncFactory.getStatusSync(context).sync(true);
				}
				catch(ZmFactoryAccessDeniedException e)
				{
					Logger.log(getClass().getName(), "Error to load companies sync()");
				}
			}
		}
	};

	private AccountHeader.OnAccountHeaderListener onProfileSelected = new AccountHeader.OnAccountHeaderListener()
	{
		@Override
		public boolean onProfileChanged(View view, IProfile profile, boolean current)
		{
			// Order: a busy state refuses the change. Switching companies on a check-in, checkout,
			// customer or incomplete-register screen is refused and the header reverted. A blocked
			// company goes to its own screen, and -10 starts an account update. Only real profiles
			// reach the end, where the choice is saved and the drawer refreshed.
			if(isBusy)
			{
				showToast(getString(R.string.wait_task_finished),
						Toast.LENGTH_SHORT);
				return false;
			}
			if(selectedProfile != null)
			{
				if(selectedProfile.getIdentifier() != profile.getIdentifier())
				{
					BaseFragment currentFragment = getCurrentFragment();
					if(currentFragment != null && (currentFragment instanceof CheckoutFragment ||
							currentFragment instanceof ManualCheckinFragment ||
							currentFragment instanceof CustomerMainFragment ||
							currentFragment instanceof CheckinMainFragment ||
							currentFragment instanceof CheckoutMainFragment ||
							currentFragment instanceof IncompleteRegisterFragment))
					{
						showToast(getString(R.string.companies_change_denied),
								Toast.LENGTH_LONG);
						accountHeader.setActiveProfile(selectedProfile, false);
						return false;
					}
				}
			}
			if(handleBlockedCompany(profile))
				return false;
			Long appUserId = profile.getIdentifier();
			// -10 is the update-companies entry; it returns before the selection is saved, so the
			// previous company stays current.
			if(appUserId.longValue() == -10)
			{
				PanelAccess appUser = getCurrentAppUser();
				if(appUser != null)
				{
					String email = appUser.getRepresentedUserEmail();
					if(!TextUtils.isEmpty(email))
					{
						drawer.closeDrawer();
						// The progress dialog is created once and reused. It cannot be cancelled
						// and stays up until messageHandler or companiesSuccessRunnable dismisses
						// it.
						if(progressDialog == null)
						{
							progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setCancelable(false);
							progressDialog.setIndeterminate(true);
							progressDialog.setMessage(context.getString(R.string.update_account_companies));
						}
						progressDialog.show();
						Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								// updating the account companies and reporting the result to the handler
								boolean updated = accountManager.updateAccounts(email);
								Message msg = null;
								if(updated)
								{
									msg = messageHandler.obtainMessage(1);
									messageHandler.sendMessage(msg);
								}
								else
								{
									msg = messageHandler.obtainMessage(2);
									messageHandler.sendMessage(msg);
								}
							}
						};
						Thread th = new Thread(runnable);
						th.setName(MainActivity.this.getClass().getName() + "-StartSignUp");
						th.start();
					}
				}
				return false;
			}
			else if(appUserId.longValue() == -10)
			{
				// on back pressed
				onNavigateUp();
				return false;
			}
			else if(appUserId != null)
			{
				PanelAccess appUser = appUserDao.getById(appUserId);
				Company2 company = companyDao
						.getByAppUserId(appUserId.longValue());
				if(app != null)
				{
					// The session's current id is set before listeners are notified.
					app.getSession().setCurrentId(company.getCompanyForeignId());
				}
				if(company != null && appUser != null)
					notifyCompanyChanged(company, appUser);
			}
			// The choice is saved and followed by the company-change refresh, then the footer and
			// guide items are rebuilt for the new company.
			selectedProfile = profile;

			prefs.put("appUserSelected", "" + selectedProfile.getIdentifier());
			refreshAfterCompanyChange();

			//updating drawer items
			refreshDrawerItems();
			//updating account details
			updateGuideItems();
			return false;
		}
	};
}
