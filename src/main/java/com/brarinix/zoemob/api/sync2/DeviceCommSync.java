package com.brarinix.zoemob.api.sync2;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Notification2;
import com.brarinix.zoemob.api.db.NotificationTable;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.renriro.general.ZmApplication;
import com.renriro.notifications.DeviceMessageAction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the communications the server has for this device since the last fetch, from
 * deviceCommunicationsURL, and keeps them in the notifications table. Device messages among them
 * are shown as they arrive.
 */
public final class DeviceCommSync extends BaseSync {

    public DeviceCommSync(final Context context) {
        super(context);
        lastSyncKey = "deviceCommunicationsLastSyncTime";
    }

    @Override
    public void sync() {
        try {
            final RequestSender http = HttpRequesterFactory.create(context, settings.getValue("deviceCommunicationsURL"));
            http.setHandler(new CommunicationsCallback(CommonUtils.currentSeconds()));
            http.addParam("cmd", "GET");
            http.addParam("data", new JSONObject().put("lastSync", getIntSetting(lastSyncKey)).toString());
            if (enabled) {
                http.sendAsync();
            } else {
                http.send();
            }
        } catch (final Exception e) {
            Logger.error(getClass().getName(), "Error to fetch device communications: " + e.getMessage());
        }
    }

    /**
     * A device message (event type "device-toast", "device-dialog", "device-webview" or
     * "device-notification") is shown at once, its texts and page taken from its data.
     */
    private void showDeviceMessage(final Notification2 notification) {
        final String type = notification.getEventType();
        if (type == null || !type.startsWith("device-") || !(context.getApplicationContext() instanceof ZmApplication)) {
            return;
        }
        final DeviceMessageAction action = new DeviceMessageAction((ZmApplication) context.getApplicationContext());
        action.title = type;
        action.name = notification.getJsonData().optString("name", null);
        action.description = notification.getJsonData().optString("description", null);
        action.url = notification.getJsonData().optString("url", null);
        action.onActivated();
    }

    private final class CommunicationsCallback extends ResponseHandler {
        /**
         * When the request was sent; the next fetch asks from here, so what the server gets while
         * this answer is on its way comes with the next one.
         */
        private final int sentAt;

        CommunicationsCallback(final int sentAt) {
            this.sentAt = sentAt;
        }

        @Override
        public void onSuccess() {
            final JSONObject data = getDataObject();
            if (data == null) {
                return;
            }
            try {
                final NotificationTable table = DaoFactory.getNotificationTable(DeviceCommSync.this.context);
                table.open();
                final JSONArray communications = data.optJSONArray("communications");
                final int now = CommonUtils.currentSeconds();
                for (int i = 0; communications != null && i < communications.length(); i++) {
                    final JSONObject item = communications.getJSONObject(i);
                    final Notification2 notification = new Notification2();
                    notification.setForeignId(item.optString("foreignId"));
                    notification.setCompanyForeignId(item.optLong("companyForeignId", -1));
                    notification.setEventType(item.optString("eventType"));
                    notification.setWhere(item.optString("where"));
                    notification.setStatus("n");
                    notification.setTimestamp(item.optInt("timestamp", now));
                    notification.setCTime(now);
                    notification.setJsonData(item.optJSONObject("jsonData") != null ? item.getJSONObject("jsonData") : new JSONObject());
                    table.insertNotification(notification);
                    showDeviceMessage(notification);
                }
                table.notifyChanged();
                settings.putValue(lastSyncKey, "" + sentAt);
            } catch (final Exception e) {
                Logger.error(getClass().getName(), "Error to save device communications: " + e.getMessage());
            }
        }
    }
}
