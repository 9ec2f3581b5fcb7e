package com.renriro.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.renriro.app.ZmActivity;
import com.zlifecare.R;

/**
 * Shown while a permission the app needs is missing: it asks for them again and closes once all
 * are granted.
 */
public class PermissionsActivity extends ZmActivity {

    static final String[] REQUIRED = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    public static boolean hasMissingPermissions(final Context context) {
        return !PermissionUtils.hasAllPermissions(context, REQUIRED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_activity);
        findViewById(R.id.btnGrantPermissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.requestPermissions(PermissionsActivity.this, REQUIRED);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasMissingPermissions(this)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (!hasMissingPermissions(this)) {
            finish();
        }
    }
}
