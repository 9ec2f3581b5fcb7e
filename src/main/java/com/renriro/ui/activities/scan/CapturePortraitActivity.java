package com.renriro.ui.activities.scan;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Camera screen for QR codes, always in portrait. QuizActivity and TaskActivity hand it to
 * IntentIntegrator.setCaptureActivity; the scan result goes back to them through the integrator.
 */
public class CapturePortraitActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The capture manager would otherwise lock the screen to whatever orientation the device
        // has at this moment. This screen fixes its own orientation instead.
        getIntent().putExtra(Intents.Scan.ORIENTATION_LOCKED, false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
