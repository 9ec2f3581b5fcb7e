package com.renriro.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renriro.app.ZmActivity;
import com.renriro.general.ZmApplication;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

/**
 * Blocks the app until the version check passes. The check reruns on each resume and whenever
 * ZmApplication runs the registered runnable.
 */
public class AppVersionMandatoryActivity extends ZmActivity {

    private SettingsStore settings = null;
    private Context context = null;
    private ZmApplication app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_version_mandatory_activity);
        settings = SettingsFactory.create(this);
        context = this;
        app = (ZmApplication) getApplication();

        String appnameString = "Z Workforce";
        String packageName = getPackageName();

        // Only this package shows "Z Lifecare"; any other keeps the default name in the |appname|
        // placeholder.
        if (packageName.equalsIgnoreCase("com.zlifecare")) {
            appnameString = "Z Lifecare";
        }

        String message = getString(R.string.update_app_mandatory_notification_message);
        message = message.replace("|appname|", appnameString);

        ((TextView) findViewById(R.id.tvUpdateMessage)).setText(message);

        ((TextView) findViewById(R.id.tvAppName)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_light.ttf"));

        //action button
        ((Button) findViewById(R.id.btnUpdateApp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName();
                Intent intent = null;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
            }
        });

        //checking for app version
        ZmApplication.setVersionCheckRunnable(updateCheckRunnable);

    }

    @Override
    protected void onResume() {
        super.onResume();

        //checking the app version
        checkAppVersion();
    }

    private void checkAppVersion() {

        //getting update parameters
        String appHasUpdate = settings.getValue("appVersionHasUpdate");

        //comparing the versions (if something goes wrong both count as equal)
        boolean versionMinAccepted = false;
        try {

            String appVersionServerString = settings.getValue("appVersionServer");
            String appVersionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // Versions compare as floats: "1.10" and "1.1" are equal, and a value like "1.2.3"
            // throws and counts as accepted.
            Float appVersionServer = Float.valueOf(appVersionServerString);
            Float appVersion = Float.valueOf(appVersionString);

            versionMinAccepted = (appVersion.compareTo(appVersionServer) >= 0);

        } catch (Exception e) {
            versionMinAccepted = true;
        }

        // Leaves for MainActivity, clearing the task, when the version is accepted or
        // "appVersionHasUpdate" is not "2"; otherwise the screen stays.
        if (versionMinAccepted || !appHasUpdate.equalsIgnoreCase("2")) {
            //finish this loop and start main activity class
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private Runnable updateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkAppVersion();
        }
    };
}
