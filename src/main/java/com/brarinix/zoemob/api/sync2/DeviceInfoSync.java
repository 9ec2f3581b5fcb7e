package com.brarinix.zoemob.api.sync2;

import android.content.Context;
import android.os.Build;

import com.brarinix.zoemob.api.dataAcquirer.DeviceLocationInfo;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONObject;

/**
 * Tells the server, at deviceInfoURL, the state of this device: model, Android version, battery,
 * network and GPS.
 */
public final class DeviceInfoSync extends BaseSync {

    public DeviceInfoSync(final Context context) {
        super(context);
        lastSyncKey = "deviceInfoLastSyncTime";
    }

    @Override
    public void sync() {
        try {
            final DeviceLocationInfo info = new DeviceLocationInfo(context);
            final JSONObject data = new JSONObject()
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("battery", DeviceLocationInfo.getBatteryLevel())
                    .put("batteryState", DeviceLocationInfo.getChargingState())
                    .put("connState", DeviceLocationInfo.getNetworkState())
                    .put("connType", DeviceLocationInfo.getNetworkType())
                    .put("operator", info.getOperatorLongName())
                    .put("gpsEnabled", DeviceLocationInfo.isGpsEnabled() ? 1 : 0);
            final RequestSender http = HttpRequesterFactory.create(context, settings.getValue("deviceInfoURL"));
            http.setHandler(new ResponseHandler() {
                @Override
                public void onSuccess() {
                    updateTimestamp(lastSyncKey);
                }
            });
            http.addParam("cmd", "POST");
            http.addParam("data", data.toString());
            if (enabled) {
                http.sendAsync();
            } else {
                http.send();
            }
        } catch (final Exception e) {
            Logger.error(getClass().getName(), "Error to send device info: " + e.getMessage());
        }
    }
}
