/*
 * Records a chosen pause length on MainActivity.syncStatus from four radio buttons, which
 * PauseLocationClickListener later reads.
 */
package com.renriro.ui.activities;

import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

final class PauseDurationCheckedListener implements RadioGroup.OnCheckedChangeListener {

    final MainActivity activity;
    final AppCompatRadioButton fifteenMinuteButton;
    final AppCompatRadioButton thirtyMinuteButton;
    final AppCompatRadioButton oneHourButton;
    final AppCompatRadioButton twentyTwoHourButton;

    PauseDurationCheckedListener(MainActivity activity, AppCompatRadioButton fifteenMinuteButton, AppCompatRadioButton thirtyMinuteButton,
                                 AppCompatRadioButton oneHourButton, AppCompatRadioButton twentyTwoHourButton) {
        this.activity = activity;
        this.fifteenMinuteButton = fifteenMinuteButton;
        this.thirtyMinuteButton = thirtyMinuteButton;
        this.oneHourButton = oneHourButton;
        this.twentyTwoHourButton = twentyTwoHourButton;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // If any of the four buttons is missing, every change is ignored and syncStatus keeps its
        // previous value.
        if (this.fifteenMinuteButton == null) {
            return;
        }

        if (this.thirtyMinuteButton == null) {
            return;
        }

        if (this.oneHourButton == null) {
            return;
        }

        if (this.twentyTwoHourButton == null) {
            return;
        }

        // Each value equals the button's named span in seconds, for example 15 × 60 = 900 and 22 ×
        // 3600 = 79200. A checked id that matches no button, such as -1 when the group is cleared,
        // leaves syncStatus unchanged.
        if (this.fifteenMinuteButton.getId() == checkedId) {
            activity.syncStatus = 900;

        } else if (this.thirtyMinuteButton.getId() == checkedId) {
            activity.syncStatus = 1800;

        } else if (this.oneHourButton.getId() == checkedId) {
            activity.syncStatus = 3600;

        } else if (this.twentyTwoHourButton.getId() == checkedId) {
            activity.syncStatus = 79200;
        }
    }
}
