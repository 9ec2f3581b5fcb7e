package com.renriro.general;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.renriro.sync.SyncEngine;
import com.renriro.sync.SyncJobService;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The application object. It keeps the session of the selected company (its config flags), the
 * callbacks the screens register (companies, version, permissions, location, location-sharing
 * state), whether an app screen is in use, and it drives the {@link SyncEngine}.
 * <p>
 * The static methods work on the running instance, which is set in {@link #onCreate()}. Before
 * that they do nothing (or answer false).
 */
public class ZmApplication extends android.app.Application {

    /**
     * Settings key holding the epoch second until which location sharing is paused (written by
     * the location pause dialog of MainActivity).
     */
    private static final String KEY_STOP_SHARING_LOCATION = "stopSharingLocation";

    /**
     * A fix is handed to the registered location callback this long after it arrives, so the
     * location engine has stored it as the latest reading before the callback reads it.
     */
    private static final long LOCATION_CALLBACK_DELAY_MS = 1500L;

    private static final String TAG = "ZmApplication";

    private static final String SYNC_JOB_TAG = "SyncJobService";

    private static ZmApplication instance;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while an app screen is in use: set when an activity reports it was resumed, cleared
     * when one reports it was paused or destroyed.
     */
    private static volatile boolean activityVisible = false;

    private static Runnable permissionsCallback;
    private static Runnable companiesCallback;
    private static Runnable versionCallback;
    private static Runnable activityListener;
    /**
     * One slot for the screen that waits for a location fix; the screen registered last wins.
     */
    private static Runnable locationCallback;

    /**
     * Device settings, created in onCreate.
     */
    public SettingsStore settingsStore;

    private Session session;

    private boolean locationListenerRegistered = false;

    /**
     * Keeps the running instance for the static methods, creates the settings store and starts
     * listening for sync results. The sync engine itself starts when a screen reports it was
     * resumed, when the sync job runs, or through initialize.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final ZmApplication previous = instance;
        if (previous != null && previous != this && EventBus.getDefault().isRegistered(previous)) {
            EventBus.getDefault().unregister(previous);
        }
        instance = this;
        settingsStore = SettingsFactory.create(this);
        listenForSyncResults();
    }

    private void listenForSyncResults() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Session (config of the selected company)
    // ------------------------------------------------------------------------------------------

    /**
     * The config flags and values of the selected company, read by numeric key (see
     * {@link CompanyConfig2}). Built on first use.
     */
    public final synchronized Session getSession() {
        if (session == null) {
            session = new Session(this);
        }
        return session;
    }

    /**
     * Same object as {@link #getSession()}; its isAllowed answers the product options.
     */
    public final Session getProductAccess() {
        return getSession();
    }

    /**
     * Same object as {@link #getSession()}; its hasPermission answers the company permissions.
     */
    public final Session getPermissionManager() {
        return getSession();
    }

    /**
     * The config reader behind the session.
     */
    public final CompanyConfig2 getCompanyConfig() {
        return getSession().getConfig();
    }

    /**
     * The config of the selected company, read through {@link CompanyConfig2}.
     */
    public static final class Session {

        private final Context context;
        private CompanyConfig2 config;
        private Long currentId;

        Session(final Context context) {
            this.context = context;
            this.config = new CompanyConfig2(context);
        }

        final CompanyConfig2 getConfig() {
            return config;
        }

        /**
         * Flag for the key; defaultValue when no config is loaded or the key is unknown.
         */
        public boolean getBoolean(final int key, final boolean defaultValue) {
            return config.isEnabled(key, defaultValue);
        }

        /**
         * Same as getBoolean.
         */
        public boolean isAllowed(final int key, final boolean defaultValue) {
            return getBoolean(key, defaultValue);
        }

        /**
         * Same as getBoolean.
         */
        public boolean hasPermission(final int key, final boolean defaultValue) {
            return getBoolean(key, defaultValue);
        }

        /**
         * Value for the key as text, or null.
         */
        public String getString(final int key) {
            return config.getString(key);
        }

        /**
         * Selects the company whose config the session reads.
         */
        public void setCurrentId(final long companyId) {
            currentId = companyId;
            try {
                config.loadConfig(companyId);
            } catch (RuntimeException e) {
                Logger.logError(TAG, "Error loading the config of company " + companyId);
            }
        }

        /**
         * Reads the config again from the store, for the selected company.
         */
        final void reload() {
            config = new CompanyConfig2(context);
            if (currentId != null) {
                setCurrentId(currentId);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Start-up, refresh and activity state
    // ------------------------------------------------------------------------------------------

    /**
     * Starts the application's work: listens for sync results, reloads the session and
     * (re)starts the sync engine.
     */
    public static void initialize() {
        final ZmApplication app = instance;
        if (app == null) {
            return;
        }
        app.listenForSyncResults();
        refresh();
        app.restartSync();
    }

    /**
     * Reloads the session of the selected company from the store.
     */
    public static void refresh() {
        final ZmApplication app = instance;
        if (app == null) {
            return;
        }
        synchronized (app) {
            if (app.session != null) {
                app.session.reload();
            }
        }
    }

    /**
     * Same as refresh; called by screens on resume and on pause.
     */
    public static void onActivityStateChanged() {
        refresh();
    }

    /**
     * An app screen is in use: sync runs at the normal pace and starts a pass now.
     */
    public static void activityResumed() {
        activityVisible = true;
        final ZmApplication app = instance;
        if (app != null) {
            app.restartSync();
        }
    }

    /**
     * No app screen is in use: the sync engine moves to its slower tables.
     */
    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Main screen resumed: as activityResumed, starts the background work, then the
     * location-sharing listener is told the current state, and told again when a pause of
     * location sharing ends.
     */
    public static void notifyActivityResumed() {
        activityResumed();
        if (instance != null) {
            instance.startBackgroundWork();
        }
        post(activityListener);
        scheduleSharingPauseEnd();
    }

    /**
     * Main screen destroyed: as activityPaused.
     */
    public static void notifyActivityDestroyed() {
        mainHandler.removeCallbacks(sharingPauseEndRunnable);
        activityPaused();
    }

    /**
     * True while an app screen is in use; the sync engine then keeps its normal intervals.
     */
    public static boolean isNormalSyncEnabled() {
        return activityVisible;
    }

    /**
     * The sync job ran: make sure the sync engine is running.
     */
    public static void onSyncJobStarted() {
        final ZmApplication app = instance;
        if (app != null) {
            app.restartSync();
        }
    }

    /**
     * Keeps the app working in the background: the keep-alive service and the recurring job that
     * uploads pending check-ins and attachments (a job already scheduled is kept).
     */
    private void startBackgroundWork() {
        try {
            ContextCompat.startForegroundService(this, new Intent(this, ZmMainService.class));
            final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            dispatcher.schedule(dispatcher.newJobBuilder()
                    .setService(SyncJobService.class)
                    .setTag(SYNC_JOB_TAG)
                    .setRecurring(true)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(60, 300))
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build());
        } catch (RuntimeException e) {
            Logger.logError(TAG, "Error starting the background work: " + e.getMessage());
        }
    }

    /**
     * Lets the sync engine re-evaluate: without network it halts, otherwise it runs a pass now
     * and continues at the pace of {@link #isNormalSyncEnabled()}.
     */
    private void restartSync() {
        try {
            SyncEngine.getInstance(this).stop();
        } catch (RuntimeException e) {
            Logger.logError(TAG, "Error restarting the sync engine: " + e.getMessage());
        }
    }

    /**
     * Sync results posted by SyncDispatcher: the companies sync (53) and the app version check
     * (63) run the registered callbacks; a connectivity change (42 offline, 43 online) lets the
     * sync engine re-evaluate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final CodeHolder holder) {
        if (holder == null) {
            return;
        }
        switch (holder.getIndex()) {
            case 53:
                post(companiesCallback);
                break;
            case 63:
                post(versionCallback);
                break;
            case 42:
            case 43:
                restartSync();
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Callbacks registered by the screens
    // ------------------------------------------------------------------------------------------

    /**
     * Runs when the permission wall may apply again (location providers changed).
     */
    public static void registerPermissionsCallback(final Runnable runnable) {
        permissionsCallback = runnable;
    }

    /**
     * Runs when the companies sync has finished.
     */
    public static void registerCompaniesCallback(final Runnable runnable) {
        companiesCallback = runnable;
    }

    /**
     * Runs when a new app version answer was stored. One slot, shared with
     * setVersionCheckRunnable.
     */
    public static void registerVersionCallback(final Runnable runnable) {
        versionCallback = runnable;
    }

    /**
     * Same as registerVersionCallback.
     */
    public static void setVersionCheckRunnable(final Runnable runnable) {
        registerVersionCallback(runnable);
    }

    /**
     * Runs when the location-sharing state may have changed (main screen resumed, a sharing pause
     * ended). Null removes it.
     */
    public static void setActivityListener(final Runnable runnable) {
        activityListener = runnable;
        if (runnable == null) {
            mainHandler.removeCallbacks(sharingPauseEndRunnable);
        }
    }

    /**
     * Runs on the main thread after the next location fix. Null removes it.
     */
    public static void setLocationCallback(final Runnable runnable) {
        locationCallback = runnable;
    }

    /**
     * Same as setLocationCallback.
     */
    public static void setLocationRunnable(final Runnable runnable) {
        setLocationCallback(runnable);
    }

    /**
     * Same as setLocationCallback.
     */
    public static void setPendingRunnable(final Runnable runnable) {
        setLocationCallback(runnable);
    }

    private static void post(final Runnable runnable) {
        if (runnable != null) {
            mainHandler.post(runnable);
        }
    }

    private static final Runnable sharingPauseEndRunnable = new Runnable() {
        @Override
        public void run() {
            post(activityListener);
        }
    };

    /**
     * When location sharing is paused, tells the listener again at the end of the pause.
     */
    private static void scheduleSharingPauseEnd() {
        mainHandler.removeCallbacks(sharingPauseEndRunnable);
        final ZmApplication app = instance;
        if (app == null || app.settingsStore == null || activityListener == null) {
            return;
        }
        final String until = app.settingsStore.getValue(KEY_STOP_SHARING_LOCATION);
        if (TextUtils.isEmpty(until) || !CommonUtils.isInteger(until)) {
            return;
        }
        final long remaining = CommonUtils.secondsToMillis(Integer.parseInt(until)) - System.currentTimeMillis();
        if (remaining > 0) {
            mainHandler.postDelayed(sharingPauseEndRunnable, remaining + 1000L);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Location
    // ------------------------------------------------------------------------------------------

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            final Runnable callback = locationCallback;
            if (callback != null) {
                mainHandler.postDelayed(callback, LOCATION_CALLBACK_DELAY_MS);
            }
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    /**
     * Listens (passively, on the fixes the location engine obtains) for location fixes, so the
     * registered location callback runs after each one. Needs fine location permission.
     */
    public final void prepareLocation() {
        if (locationListenerRegistered) {
            return;
        }
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, fixListener, Looper.getMainLooper());
            locationListenerRegistered = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.logError(TAG, "Could not listen for location fixes: " + e.getMessage());
        }
    }

    /**
     * Location permission was just granted: start listening for fixes.
     */
    public final void onLocationPermissionGranted() {
        prepareLocation();
    }

    /**
     * GPS or network location was switched on or off: listen for fixes if not yet done, and let
     * the permission wall check again.
     */
    public final void onLocationProvidersChanged() {
        prepareLocation();
        post(permissionsCallback);
    }

    // ------------------------------------------------------------------------------------------
    // Edition and device
    // ------------------------------------------------------------------------------------------

    /**
     * The lifecare (patient care) edition of the app, told by its package name.
     */
    public static boolean isLifecare(final Context context) {
        return "com.zlifecare".equalsIgnoreCase(context.getPackageName());
    }

    /**
     * Visits are made to patients: same as isLifecare.
     */
    public static boolean isPatientMode(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare.
     */
    public static boolean isHealthcareApp(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare (person icon instead of the company briefcase).
     */
    public static boolean isPersonalEdition(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare (person role icon, no customer rating).
     */
    public static boolean isUserRole(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare: the customer rating stars are not shown.
     */
    public static boolean isRatingHidden(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare: visit photos are not attached.
     */
    public static boolean isAttachmentDisabled(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare: visit reports carry no visit type or result lookups.
     */
    public static boolean isSimpleMode(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isSimpleMode.
     */
    public static boolean isZfApp(final Context context) {
        return isSimpleMode(context);
    }

    /**
     * Same as isLifecare: the simple home page instead of the dashboard.
     */
    public static boolean isSalesMan(final Context context) {
        return isLifecare(context);
    }

    /**
     * Same as isLifecare: colleague (field staff) invitations are not offered.
     */
    public static boolean isRestricted(final Context context) {
        return isLifecare(context);
    }

    /**
     * Large or extra-large screen.
     */
    public static boolean isTablet(final Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
