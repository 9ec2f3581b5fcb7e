package com.brarinix.zoemob.api.dataAcquirer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.brarinix.zoemob.api.util.Logger;

/**
 * The device's state sent with each location reading. Building an instance reads the current
 * battery, network, cell and GPS state; the getters give what the last instance read.
 */
public final class DeviceLocationInfo {

    private static int batteryLevel = -1;
    private static String chargingState = null;
    private static int signalStrength = -1;
    private static String networkState = null;
    private static String networkType = null;
    private static int cellId = -1;
    private static int lac = -1;
    private static int mcc = 0;
    private static int mnc = 0;
    private static boolean gpsEnabled = false;
    private static String lastEvent = null;
    private static long lastEventTime = 0;
    private static int lastEventValue = 0;

    private String operatorLongName = null;
    private String wifiSsid = null;
    private String wifiBssid = null;

    public DeviceLocationInfo(final Context context) {
        final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
            final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            chargingState = status == BatteryManager.BATTERY_STATUS_CHARGING ? "charging"
                    : status == BatteryManager.BATTERY_STATUS_FULL ? "full" : "discharging";
        }

        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        networkState = network != null && network.isConnected() ? "connected" : "disconnected";
        networkType = network == null ? null
                : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";

        final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
        if (wifiInfo != null) {
            wifiSsid = wifiInfo.getSSID();
            wifiBssid = wifiInfo.getBSSID();
        }

        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            operatorLongName = telephony.getNetworkOperatorName();
            final String operator = telephony.getNetworkOperator();
            if (operator != null && operator.length() > 3) {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final SignalStrength signal = telephony.getSignalStrength();
                    signalStrength = signal == null ? -1 : signal.getLevel();
                }
                if (telephony.getCellLocation() instanceof GsmCellLocation) {
                    final GsmCellLocation cell = (GsmCellLocation) telephony.getCellLocation();
                    cellId = cell.getCid();
                    lac = cell.getLac();
                }
            } catch (final SecurityException e) {
                Logger.warn(getClass().getName(), "No permission to read the cell: " + e.getMessage());
            }
        }

        final LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = location != null && location.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    public static String getChargingState() {
        return chargingState;
    }

    public static int getSignalStrength() {
        return signalStrength;
    }

    public static String getNetworkState() {
        return networkState;
    }

    public static String getNetworkType() {
        return networkType;
    }

    public static int getCellId() {
        return cellId;
    }

    public static int getLac() {
        return lac;
    }

    public static int getMcc() {
        return mcc;
    }

    public static int getMnc() {
        return mnc;
    }

    public static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * The last detected activity, null when none was detected.
     */
    public static String getLastEvent() {
        return lastEvent;
    }

    public static long getLastEventTime() {
        return lastEventTime;
    }

    public static int getLastEventValue() {
        return lastEventValue;
    }

    public String getOperatorLongName() {
        return operatorLongName;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiBssid() {
        return wifiBssid;
    }
}
