package com.renriro.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A waiting visit started from its notification's action (J19). */
@RunWith(RobolectricTestRunner.class)
public class ZmMainIntentServiceTest {

    @Test
    public void aWaitingVisitIsStartedFromItsNotification() throws Exception {
        TestDatabase.reset();
        Context context = RuntimeEnvironment.getApplication();
        SettingsFactory.create(context).putValue("deviceId", "7001");
        SignedIn.reading(context, -23.55, -46.63, CommonUtils.currentSeconds());
        PlannedVisitStore visits = PlannedVisitStoreFactory.create(context);
        Visit waiting = new Visit();
        waiting.setPStatus("w");
        waiting.setSyncStatus("a");
        waiting.setAccomplishedId(-1L);
        waiting.setWaitTime(CommonUtils.currentSeconds() - 900);
        long row = visits.insert(waiting);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(77, new Notification.Builder(context, "visits").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        Intent intent = new Intent("startWaitVisit").putExtra("zfPlannedWaitVisitId", row).putExtra("plannedWaitVisitNotificationId", 77);
        ZmMainIntentService service = Robolectric.buildIntentService(ZmMainIntentService.class, intent).create().get();
        service.onHandleIntent(intent);

        Visit started = visits.getById(row);
        assertEquals("soff", started.getPStatus());
        assertEquals("e", started.getSyncStatus());
        assertTrue(started.getCheckinTime() >= CommonUtils.currentSeconds() - 5);
        assertNotNull(started.getReadingCheckin());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("Visita iniciada!", ShadowToast.getTextOfLatestToast());
    }
}
