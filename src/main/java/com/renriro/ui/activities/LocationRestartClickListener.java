/*
 * Dialog button handler that calls resetSync on activity.selfActivity and then shows a short toast
 * with the location_is_stopped_started_again message.
 */
package com.renriro.ui.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.zlifecare.R;

final class LocationRestartClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    LocationRestartClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {

        // The dialog is not dismissed here.
        activity.selfActivity.resetSync();
        activity.showToast(activity.context.getString(R.string.location_is_stopped_started_again), Toast.LENGTH_SHORT);
    }
}
