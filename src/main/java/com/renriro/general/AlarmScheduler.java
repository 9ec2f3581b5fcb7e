package com.renriro.general;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public final class AlarmScheduler {

    /**
     * Method to schedule an alarm to fire on the given date
     * @param context
     * @param date about the alarm to fire
     * @param notificationId notification type passed to {@link AlarmBroadcast}
     */
    public static void scheduleAlarm(Context context, Date date, int notificationId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmBroadcast.class);
        intent.putExtra("notificationType", notificationId);

        // Calls with the same notification type, used as request code, resolve to the same
        // PendingIntent; FLAG_UPDATE_CURRENT gives it this call's type.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19 on, set() may deliver
        // the alarm later than the given date.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
    }
}
