/*
 * Broadcast receiver that hands every intent it receives to
 * DeviceMessageAction.showTaskNotification, doing no filtering of its own.
 */
package com.renriro.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renriro.notifications.DeviceMessageAction;

public class ZmTaskReceiver extends BroadcastReceiver {

    /**
     * Public and static; onReceive never compares the incoming action against it.
     */
    public static String alarmTriggerAction = "com.zlifecare.alarm.action.trigger";

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceMessageAction.showTaskNotification(context, intent);
    }
}
