package com.brarinix.zoemob.api.dataAcquirer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.renriro.general.ZmApplication;

/**
 * Receiver of the system broadcasts the data acquisition depends on. It names the actions the
 * app's receiver and the manifest listen to, and when a location provider is switched on it has
 * the location engine take a fresh reading.
 */
public class ZmReceiver extends BroadcastReceiver {

    /**
     * The network connectivity changed.
     */
    public static String connectivityChangeAction = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Wi-Fi was switched on or off.
     */
    public static String wifiStateChangeAction = "android.net.wifi.WIFI_STATE_CHANGED";

    /**
     * Stop-GPS notification action; built by the app from its api authority, null until then.
     */
    public static String stopGpsNotificationAction;

    /**
     * Keep-GPS notification action; built by the app from its api authority, null until then.
     */
    public static String keepGpsNotificationAction;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            onProvidersChanged(context);
        }
    }

    /**
     * With fine location permission and GPS or network location on, asks the location engine for
     * a fresh reading.
     */
    private void onProvidersChanged(Context context) {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }

        boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enabled) {
            Logger.info(getClass().getName(), "onProvidersChanged() no location provider is on");
            return;
        }

        Context appContext = context.getApplicationContext();
        if (appContext instanceof ZmApplication) {
            LocationEngine.getInstance((ZmApplication) appContext).requestLocation();
        }
    }
}
