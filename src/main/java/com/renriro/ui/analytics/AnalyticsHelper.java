/*
 * Keeps static analytics state and forwards events to FlurryAgent. init must run first: it stores
 * the application context, reads the account id from the settings store, builds the agent and tags
 * the user with that id. logEvent and endSession rely on the fields that init fills.
 */
package com.renriro.ui.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.renriro.general.ZmApplication;
import com.flurry.android.FlurryAgent;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

public class AnalyticsHelper {
    private static String accountId;
    private static String platformId;
    private static Activity activity;
    private static Context context;

    private static ZmApplication app;

    /*
	 * Init
	 */
    public static void init(Activity activity) {
        AnalyticsHelper.activity = activity;
        app = (ZmApplication) AnalyticsHelper.activity.getApplication();

        context = app.getApplicationContext();

        // The account id is looked up only while it is still null, so later init calls keep the
        // first id found.
        if (accountId == null) {
            SettingsStore settingsStore = app.settingsStore;
            if (settingsStore != null) accountId = settingsStore.getValue("accountId");
        }

        if (platformId == null) platformId = "android-zf3";

        new FlurryAgent.Builder().build(context, context.getResources().getString(R.string.flurry_api_key));
        if (accountId != null) FlurryAgent.setUserId(accountId);
    }

    /*
     * logEvent
     */
    public static void logEvent(String category, String action, int value) {
        // The event name joins the platform id, category and action with underscores and ends in
        // "_1". For example, category "contact" with action "save" gives platformId +
        // "_contact_save_1".
        String event = platformId + "_" + category + "_" + action;
        String eventName = event + "_1";

        FlurryAgent.logEvent(eventName);

        Log.d(AnalyticsHelper.class.getName(), "FlurryAgent.logEvent(" + eventName + ")");
    }

    /*
     * EndSession
     */
    public static void endSession() {
        FlurryAgent.onEndSession(context);
    }
}
