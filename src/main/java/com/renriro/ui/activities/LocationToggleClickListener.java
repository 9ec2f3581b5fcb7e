/*
 * Toggles location sharing from a view tap: when sharing is paused it calls resetSync, otherwise
 * it opens the stop-sharing dialog.
 */
package com.renriro.ui.activities;

import android.view.View;

final class LocationToggleClickListener implements View.OnClickListener {

    final MainActivity activity;

    LocationToggleClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (activity.isLocationSharingPaused()) {
            activity.resetSync();

        } else {
            activity.showStopSharingLocationDialog();
        }
    }
}
