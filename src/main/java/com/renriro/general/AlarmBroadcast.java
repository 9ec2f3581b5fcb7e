/*
 * Receives alarm broadcasts that carry an integer "notificationType" extra, checks the
 * planned-visit store for the condition that type covers, and posts a local notification only when
 * that condition holds. Type 0 posts when the store has no planned visits, types 1 and 2 post once
 * the first returned visit's start or end time has passed, and type 3 posts when its query returns
 * any visit. showNotification builds the notification so that tapping it opens MainActivity with
 * the same type extra. Any other type value falls through the switch and does nothing.
 */
package com.renriro.general;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renriro.ui.activities.MainActivity;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.util.List;

public class AlarmBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Bundle.getInt returns 0 when the key is absent, so an alarm without the extra is handled
        // as type 0.
        int notificationType = intent.getExtras().getInt("notificationType");

        switch (notificationType) {
            // Notificação quando não há visitas planejadas
            case 0:
                List<Visit> plannedsFollowtoday = PlannedVisitStoreFactory.create(context).getAll();

                // Only a store with no planned visits at all produces this notification; any
                // stored visit suppresses it.
                if (plannedsFollowtoday.size() <= 0) {
                    showNotification(context, 0, context.getString(R.string.notif_desc_visit_not_schedule));
                }
                break;
            // Nofitficação para começar
            case 1:
                String[] aQueryArgs = {"p"};

                List<Visit> plannedsVisitNotStarted = PlannedVisitStoreFactory.create(context).getByArgsOrdered(aQueryArgs);

                if (plannedsVisitNotStarted.size() > 0) {
                    // Only the first visit in the order getByArgsOrdered returns is checked; the
                    // visits after it are ignored.
                    int seconds = plannedsVisitNotStarted.get(0).getStartTime(true);

                    // Both sides are second counts: with a start of 36000 and a current value of
                    // 36060 the notification is posted, while at 35999 nothing happens.
                    if (CommonUtils.currentSeconds() >= seconds) {
                        showNotification(context, notificationType, context.getString(R.string.notif_desc_visit_not_started));
                    }
                }
                break;
            // Notificação para visitas que não foram finalizadas
            case 2:
                String[] aQueryArgs2 = {"s", "soff"};

                List<Visit> plannedsVisitNotEndded = PlannedVisitStoreFactory.create(context).getByArgsOrdered(aQueryArgs2);

                if (plannedsVisitNotEndded.size() > 0) {
                    // As in type 1, but the first visit's end time is compared instead of its
                    // start time.
                    int seconds = plannedsVisitNotEndded.get(0).getEndTime(true);

                    if (CommonUtils.currentSeconds() >= seconds) {
                        showNotification(context, notificationType, context.getString(R.string.notif_desc_visit_not_ended));
                    }
                }
                break;
            // Notificação para visualizar as visitas que já finalizou (se houver)
            case 3:
                String [] queryArgs3 = new String[]{"f", "foff"};

                List<Visit> plannedVisits = PlannedVisitStoreFactory.create(context).getByArgsOrdered(queryArgs3);

                if (plannedVisits.size() > 0) {
                    showNotification(context, notificationType, context.getString(R.string.notif_desc_visit_see_details));

                    // The setting is written as "false" only in this branch, after the
                    // notification is posted, and is not reset by this class.
                    SettingsFactory.create(context).putValue("newInstallShowNotifications", "false");
                }
                break;
        }
    }

    private static void showNotification(Context context, int notificationType, String description) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The type travels on to MainActivity as an extra; because the PendingIntent below is
        // one-shot, a tapped notification can launch it only once.
        resultIntent.putExtra("notificationType", notificationType);

        // PendingIntent matching ignores extras, so the type is the request code: each type keeps
        // its own PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationType, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The per-type channel id given here applies only below Android O; from O on, setChannelId
        // below replaces it, so every type posts on the one shared channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notify_" + notificationType);
        builder.setSmallIcon(R.drawable.toolbar_icon);
        builder.setAutoCancel(true);
        // 1 is the value of PRIORITY_HIGH, which sets how intrusive the notification is on
        // versions without channels.
        builder.setPriority(1);
        // Reposting under the same id while the earlier notification is still showing updates it
        // without sounding or vibrating again.
        builder.setOnlyAlertOnce(true);
        builder.setContentText(description);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        builder.setContentIntent(resultPendingIntent);

        // notification channels are required from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String nameChannel = context.getString(R.string.notif_channel_tasks_app_title);
            // Creating a channel whose id already exists does not duplicate it and only updates
            // its name, so repeating this on every post is allowed.
            NotificationChannel notificationChannel = new NotificationChannel("tasksAppChannel", nameChannel, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);

            nm.createNotificationChannel(notificationChannel);
            builder.setChannelId("tasksAppChannel");
        }

        Notification notification = builder.build();
        // The flag is ORed in, which keeps flags the builder already set, such as auto-cancel.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Ids are offset by type: type 2 posts as 102, so a later post of the same type replaces
        // the earlier one while different types can show side by side.
        nm.notify(100 + notificationType, notification);
    }
}
