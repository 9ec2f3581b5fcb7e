/*
 * Extends the library ZmReceiver, adding app-specific handling before delegating every broadcast
 * to the parent. It builds the GPS-notification and notification-id action strings from the app's
 * authority resource, saves a voucher from Play install-referrer broadcasts, tells SyncDispatcher
 * whether the device is online on connectivity or wifi changes, and forwards location-provider
 * changes to ZmApplication when fine-location permission is held. The referrer goes through
 * extractReferrerFields, which splits the URL-decoded string into fields, then through
 * getCampaignInfo, which Base64-decodes utm_content for "zcpvoucher" sources into its own map
 * whose "v" entry becomes the "gPlayVoucher" setting.
 */
package com.renriro.general;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ZmReceiver extends com.brarinix.zoemob.api.dataAcquirer.ZmReceiver {
    /**
     * Static and reassigned on every broadcast, so it holds the authority-based action only after
     * the first onReceive has run.
     */
    public static String notificationIdAction;

    @Override
    public void onReceive(Context context, Intent intent) {
        String zmApiAuthority = context.getString(R.string.zm_api_authority);
        // These two fields are not declared here, so they are inherited and rewritten on every
        // call.
        stopGpsNotificationAction = zmApiAuthority + ".STOP_GPS_NOTIFICATION";
        keepGpsNotificationAction = zmApiAuthority + ".KEEP_GPS_NOTIFICATION";
        notificationIdAction = zmApiAuthority + ".NOTIFICATION_ID";

        // The action is compared ignoring case, so any capitalization of the referrer action
        // enters this branch.
        if (intent != null && intent.getAction().equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
            // Get the Intent's extras
            Bundle bundle = intent.getExtras();

            // Check for a referrer
            if (!bundle.containsKey("referrer")) {
                Logger.warn(getClass().getName(), "handleInstallReferrer() bundle doesn't contain referrer, returning");
            } else {
                // Extract the referrer
                String referrer = bundle.getString("referrer");

                Logger.warn(getClass().getName(), "handleInstallReferrer() REFERRER: '" + referrer + "'");

                // Get the preferences
                SettingsStore preferences = SettingsFactory.create(context);

                // Get the referrer details
                Map<String, String> map = getCampaignInfo(referrer);

                // Check for the campaign
                if (map == null) {
                    Logger.warn(getClass().getName(), "handleInstallReferrer() map == null, returning");
                } else if (map.containsKey("v")) {
                    // Only the "v" entry is stored; other decoded keys such as "t" and "s" are
                    // dropped.
                    preferences.putValue("gPlayVoucher", map.get("v"));
                }
            }
        }

        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            Logger.info(getClass().getName(), "onReceive() entrou - getAction(): " + intent.getAction());
        }

        // Both action names are inherited from the parent receiver.
        if (connectivityChangeAction.equals(intent.getAction())
                || wifiStateChangeAction.equals(intent.getAction())) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null != cm) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // An active network that is not connected counts as offline, the same as having no
                // network or no ConnectivityManager.
                if (null != networkInfo && networkInfo.isConnected()) {
                    // online
                    SyncDispatcher.sendMessage(43);
                } else {
                    // offline
                    SyncDispatcher.sendMessage(42);
                }
            } else {
                // offline
                SyncDispatcher.sendMessage(42);
            }
        }

        /* Notify the application when the location providers change */
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ((ZmApplication) context.getApplicationContext()).onLocationProvidersChanged();
        }

        // The parent runs last, after the handling above, for every action including the referrer.
        super.onReceive(context, intent);
    }

    /**
     * Method to extract the entire referral object
     */
    private Map<String, String> getCampaignInfo(String referrer) {
        // Stays null unless the source contains "zcpvoucher", so other referrers return null and
        // the caller only logs.
        Map<String, String> fullCodeSource = null;
        String utmSource = null;

        // Extract map of referrer fields
        Map<String, String> mainCampaign = extractReferrerFields(referrer);
        // extractReferrerFields returns null only for a null referrer.
        if (mainCampaign == null) return null;

        if (!mainCampaign.containsKey("utm_source")) return null;

        utmSource = (String) mainCampaign.get("utm_source");
        // A present but empty utm_source is treated like a missing one.
        if (TextUtils.isEmpty(utmSource)) return null;

        // If it came from voucher system continue processing data, otherwise return null
        if (utmSource.contains("zcpvoucher")) {
            // Check if we have utm_content param
            if (!mainCampaign.containsKey("utm_content")) return null;

            // Extract utm_content value and 'unhash' the value, which is base64 encoded, after that
            // we split the parameters by '&' symbol and continue extracting the voucher info
            String content = mainCampaign.get("utm_content");
            String decoded = "";

            try {
                // String without a charset uses the platform default, UTF-8 on Android;
                // Base64.decode throws on malformed input, which the catch turns into null.
                decoded = new String(Base64.decode(content, Base64.DEFAULT));

            } catch (Exception e) {
                Logger.warn(getClass().getName(), "getCampaignInfo() could not decode content param ERROR: " + e.getMessage());

                e.printStackTrace();

                return null;
            }

            Logger.info(getClass().getName(), "getCampaignInfo() Decoded content: " + decoded);

            if (TextUtils.isEmpty(decoded)) {
                Logger.warn(getClass().getName(), "getCampaignInfo() content == null, returning");
                return null;
            }

            // Split into arguments
            // v=33v&t=codeName&s=Some Place Source
            String[] fieldTokensContent = decoded.split("&");
            // Created only once decoding succeeded, so from here on the method returns a map,
            // possibly empty, rather than null.
            fullCodeSource = new HashMap<String, String>();

            try {
                for (String fieldValueStr : fieldTokensContent) {
                    String key = fieldValueStr.split("=")[0];
                    // A token without "=" makes index 1 throw and the catch ends the loop, keeping
                    // pairs parsed before it: "v=33v&t" yields {v=33v}, and "a=b=c" keeps only
                    // "b".
                    String value = fieldValueStr.split("=")[1];

                    // Decode the URL-encoded value
                    value = URLDecoder.decode(value, "UTF-8");

                    fullCodeSource.put(key, value);
                }

            } catch (Exception e) {
                Logger.warn(getClass().getName(), "getCampaignInfo() ERROR: " + e.getMessage());

                e.printStackTrace();
            }
        }

        return fullCodeSource;
    }

    /**
     * Method that extracts the fields from the intent referrer
     */
    private Map<String, String> extractReferrerFields(String referrer) {
        if (referrer == null) {
            return null;
        }

        try {
            // If decoding throws, the raw referrer is parsed as it stands.
            referrer = URLDecoder.decode(referrer, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            Logger.warn(getClass().getName(), "extractReferrerFields() could not decode URL");

            e.printStackTrace();
        }

        Logger.info(getClass().getName(), "extractReferrerFields() referrer: " + referrer);

        // Split into key=value arguments
        String[] fieldTokens = referrer.split("&");

        // For a non-null referrer the result is never null, only possibly empty.
        Map<String, String> fields = new HashMap<String, String>();

        try {
            for (String fieldValueStr : fieldTokens) {
                String[] fieldValue = fieldValueStr.split("=");

                // Only tokens with exactly one "=" are kept; "flag" and "a=b=c" are skipped,
                // unlike the content parser above.
                if (fieldValue.length == 2) {
                    fields.put(fieldValue[0], fieldValue[1]);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fields;
    }
}
