package com.renriro.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.renriro.app.ZmActivity;
import com.renriro.general.DeviceRegistration;

/**
 * The launcher. A device with no device id yet goes to the terms and sign-up; a registered one goes
 * to the main screen with the action, link and extras this activity was started with.
 */
public class SplashScreenActivity extends ZmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new DeviceRegistration(this);
        final Intent next;
        if (DeviceRegistration.isDeviceIdEmpty()) {
            next = new Intent(this, TermsActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
            next.setAction(getIntent().getAction());
            next.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
        }
        startActivity(next);
        finish();
    }
}
