/*
 * Handles the "startWaitVisit" action on IntentService's worker thread. It loads the planned visit
 * named in the extras, marks it as started with the current time and the device's latest reading,
 * flags it for sync and saves it. It then dismisses the notification that sent the action and
 * shows a short toast.
 */
package com.renriro.general;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;

public class ZmMainIntentService extends IntentService {

    private Toast toast;

    public ZmMainIntentService() {
        super("ZmMainIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("startWaitVisit".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // -1 is the fallback when the id extra is missing; getById then decides, and a
                // null visit skips the whole update.
                Long plannedWaitVisitId = bundle.getLong("zfPlannedWaitVisitId", -1);
                // -1 marks a missing notification id, which the >= 0 check below uses to skip
                // cancelling.
                Integer plannedWaitVisitNotificationId = bundle.getInt("plannedWaitVisitNotificationId", -1);

                PlannedVisitStore pvStore = PlannedVisitStoreFactory.create(this);

                Visit visit = pvStore.getById(plannedWaitVisitId);

                if (visit != null) {
                    SettingsStore preferences = SettingsFactory.create(this);

                    Reading2 reading2 = ReadingStoreFactory.create(this).getReading(preferences.getValue("deviceId"));

                    // The check-in time is stored in seconds, matching the other visit times.
                    int currentTime = CommonUtils.longMillisToSeconds(System.currentTimeMillis());

                    // A non-negative accomplished id selects status "s" and a negative one selects
                    // "soff"; both branches store the same check-in time and reading.
                    if (visit.getAccomplishedId() >= 0L) {
                        visit.setPStatus("s");
                        visit.setCheckinTime(currentTime);
                        visit.setReadingCheckin(reading2);
                    } else {
                        visit.setPStatus("soff");
                        visit.setCheckinTime(currentTime);
                        visit.setReadingCheckin(reading2);
                    }

                    // Applied after either branch, so every started visit is saved with sync
                    // status "e".
                    visit.setSyncStatus("e");

                    pvStore.insertCommit(visit, true);
                }

                if (plannedWaitVisitNotificationId >= 0) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Cancelling by the id the sender passed removes the notification whose action
                    // started this visit.
                    notificationManager.cancel(plannedWaitVisitNotificationId);
                }

                // do feedback to the user
                if (null != toast)
                    toast.cancel();

                // The toast is shown whenever the bundle exists, even when no visit matched the
                // id; the earlier toast, if any, is cancelled first so repeated starts do not
                // stack.
                toast = Toast.makeText(this, "Visita iniciada!", Toast.LENGTH_SHORT);
                toast.show();

            }
        }
    }

}
