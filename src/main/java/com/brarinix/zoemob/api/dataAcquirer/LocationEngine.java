package com.brarinix.zoemob.api.dataAcquirer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.fence.alerts.AlertsHandler;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.renriro.general.ZmApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the device's location from the GPS and network providers and keeps each fix as a reading
 * (position plus the device state of {@link DeviceLocationInfo}) in the readings store, from where
 * the readings sync sends them. A reading that changes the state of an alert (see
 * {@link AlertsHandler}) is sent at once.
 * <p>
 * Location sharing can be paused for a number of minutes ("stopSharingLocation" holds the end of
 * the pause in epoch seconds, -1 when sharing is on). Fixes taken during a pause are kept hidden
 * (visibility 0), so they are neither shown as the latest reading nor sent.
 * <p>
 * One engine per process; fixes arrive and are stored on its own thread.
 */
public final class LocationEngine {

    private static final String TAG = "ZmLocationEngine";

    /**
     * Settings key holding the epoch second until which location sharing is paused.
     */
    private static final String KEY_STOP_SHARING_LOCATION = "stopSharingLocation";

    /**
     * Minimum time between two tracking fixes of one provider.
     */
    private static final long UPDATE_INTERVAL_MS = 60000L;

    private static LocationEngine instance;

    private final ZmApplication app;
    private final LocationManager locationManager;
    private final Looper looper;

    /**
     * Set by startForceLocationUpdates: the next tracking fix is stored as a forced reading.
     */
    private volatile boolean forcedPending = false;

    private final LocationListener trackingListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            boolean forced = forcedPending;
            forcedPending = false;
            storeReading(location, forced);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationEngine(final ZmApplication app) {
        this.app = app;
        this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.looper = thread.getLooper();
    }

    /**
     * The engine of this process, created on first use.
     */
    public static synchronized LocationEngine getInstance(final ZmApplication app) {
        if (instance == null) {
            instance = new LocationEngine(app);
        }
        return instance;
    }

    /**
     * Pauses location sharing for the given number of minutes from now; zero or less resumes it.
     */
    public static void stopSharingFor(final Context context, final int minutes) {
        SettingsStore settings = SettingsFactory.create(context);
        if (minutes > 0) {
            int until = CommonUtils.currentSeconds() + minutes * 60;
            settings.putValue(KEY_STOP_SHARING_LOCATION, String.valueOf(until));
            Logger.info(TAG, "stopSharingFor() location sharing paused for " + minutes + " minutes, until " + until);
        } else {
            settings.putValue(KEY_STOP_SHARING_LOCATION, "-1");
            Logger.info(TAG, "stopSharingFor() location sharing resumed");
        }
    }

    /**
     * Asks every enabled provider for one fresh fix, which is stored as a reading when it comes.
     */
    @SuppressWarnings("deprecation")
    public void requestLocation() {
        if (locationManager == null) {
            return;
        }

        for (String provider : getProviders()) {
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            try {
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        storeReading(location, false);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, looper);
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.warn(TAG, "requestLocation() could not ask " + provider + " for a fix: " + e.getMessage());
            }
        }
    }

    /**
     * (Re)starts the tracking updates of the GPS and network providers; the next fix is stored as
     * a forced reading.
     */
    public void startForceLocationUpdates() {
        if (locationManager == null) {
            return;
        }

        forcedPending = true;
        locationManager.removeUpdates(trackingListener);

        for (String provider : getProviders()) {
            try {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, trackingListener, looper);
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.warn(TAG, "startForceLocationUpdates() could not start " + provider + ": " + e.getMessage());
            }
        }
    }

    /**
     * The GPS and network providers this device has.
     */
    private List<String> getProviders() {
        List<String> all = locationManager.getAllProviders();
        List<String> providers = new ArrayList<String>();
        if (all.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    /**
     * Builds a reading from the fix and the device state and adds it to the readings store.
     */
    private void storeReading(final Location location, final boolean forced) {
        if (location == null) {
            return;
        }

        try {
            SettingsStore settings = SettingsFactory.create(app);

            Reading2 reading = new Reading2();
            reading.setDeviceId(settings.getValue("deviceId"));
            reading.setStatus("n");
            reading.setTimestamp(location.getTime() > 0
                    ? CommonUtils.longMillisToSeconds(location.getTime())
                    : CommonUtils.currentSeconds());
            reading.setLocation(location);
            reading.fillSystemInfo(new DeviceLocationInfo(app));
            if (forced) {
                reading.markForcedUpdate(true);
            }
            if (isSharingPaused(settings)) {
                reading.setVisibility(0);
            }

            ReadingStore readings = ReadingStoreFactory.create(app);
            readings.addReading(reading);
            if (new AlertsHandler(app).shouldSendNow(reading)) {
                readings.flush();
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "storeReading() could not store the reading: " + e.getMessage());
        }
    }

    /**
     * True while the end of the sharing pause is still ahead.
     */
    private static boolean isSharingPaused(final SettingsStore settings) {
        String until = settings.getValue(KEY_STOP_SHARING_LOCATION);
        if (TextUtils.isEmpty(until) || !CommonUtils.isInteger(until)) {
            return false;
        }
        int untilSeconds = Integer.parseInt(until);
        return untilSeconds >= 0 && CommonUtils.currentSeconds() < untilSeconds;
    }
}
