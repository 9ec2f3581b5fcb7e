/*
 * Switches MainActivity's location icon to match its current state: the resume icon while sharing
 * is paused, otherwise the pause icon.
 */
package com.renriro.ui.activities;

final class LocationIconRunnable implements Runnable {

    final MainActivity activity;

    LocationIconRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.isLocationSharingPaused()) {
            activity.showResumeLocationIcon();
        } else {
            activity.showPauseLocationIcon();
        }
    }
}
