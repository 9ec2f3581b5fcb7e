package com.brarinix.zoemob.api.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public final class PermissionUtils {

    /**
     * the request code uniquely identifies a permission request
     */
    private static final int REQUEST_CODE = 5001;

    private static final Map<String, Integer> permissionCache = new HashMap<>();

    /**
     * check if the permission is granted by user
     */
    public static boolean hasPermission(final Context context, final String permission) {
        // API 23 is the first level with runtime permissions.
        if (Build.VERSION.SDK_INT >= 23) {
            int result = context.checkCallingOrSelfPermission(permission);
            context.getPackageManager();
            return result == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * check if location permission is granted by user
     */
    public static boolean hasLocationPermissions(final Context context) {
        // A null context counts as not granted, so callers need no null check.
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // Both fine and coarse location must be granted; granting only coarse makes this false.
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * request the given permissions on Android 6.0 and above
     */
    public static void requestPermissions(final Fragment fragment, final String[] permissions) {
        // A null fragment or an SDK below 23 makes this a silent no-op.
        if (fragment == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // The result is delivered to this fragment's onRequestPermissionsResult with REQUEST_CODE.
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * request the given permissions on Android 6.0 and above
     */
    public static void requestPermissions(final Activity activity, final String[] permissions) {
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // The result arrives in the activity's onRequestPermissionsResult with REQUEST_CODE.
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * check if some specific permissions have been granted by user
     */
    public static boolean hasAllPermissions(final Context context, final String[] permissions) {
        // Returns false at the first permission not granted; an empty array yields true, and a
        // null array throws.
        boolean result = false;
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE only when it is missing, so calling this repeatedly does not
     * prompt again once it is granted.
     */
    public static void requestWriteStoragePermission(final Activity activity) {
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

}
