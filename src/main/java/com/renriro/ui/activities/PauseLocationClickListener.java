/*
 * Confirms a location pause: it sets the "pauseLocationSharingFlag" preference, passes the chosen
 * length to stopSharingFor, and switches to the resume icon.
 */
package com.renriro.ui.activities;

import android.content.DialogInterface;

final class PauseLocationClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    PauseLocationClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A zero or negative value, meaning no radio choice was stored, falls back to 900, the
        // fifteen-minute option.
        if (activity.syncStatus <= 0) {
            activity.syncStatus = 900;
        }
        activity.prefs.putValue("pauseLocationSharingFlag", "y");
        activity.dataAcquirer.stopSharingFor(activity.context, activity.syncStatus);
        activity.showResumeLocationIcon();
    }
}
