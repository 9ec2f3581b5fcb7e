/*
 * Runs device sign-up for the given device id on the thread that executes it, storing the new
 * DeviceRegistration on MainActivity and reporting through its messageHandler.
 */
package com.renriro.ui.activities;

import android.os.Looper;

import com.renriro.general.DeviceRegistration;

final class SignUpRunnable implements Runnable {

    final String deviceId;
    final MainActivity activity;

    SignUpRunnable(MainActivity activity, String deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;
    }

    public void run() {
        // Looper.prepare throws if the thread already has a looper, so this runnable must run on a
        // fresh thread.
        Looper.prepare();
        activity.contextHelper = new DeviceRegistration(activity.context);
        activity.contextHelper.signUp(deviceId, true, activity.messageHandler);
    }
}
