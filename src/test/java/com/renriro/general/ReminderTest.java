package com.renriro.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * Visit reminders: AlarmScheduler sets the alarm, AlarmBroadcast posts the notification of its
 * type, and the notification opens the main screen with that type.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void visit(String status) {
        Visit visit = new Visit();
        visit.setPStatus(status);
        visit.setCompanyForeignId(101);
        visit.setStartTime(CommonUtils.currentSeconds() - 600);
        visit.setEndTime(CommonUtils.currentSeconds() - 60);
        PlannedVisitStoreFactory.create(app).insert(visit);
    }

    /** Schedules the reminder as the app does, then delivers the alarm when it is due. */
    private Notification remind(int type) {
        AlarmScheduler.scheduleAlarm(app, new Date(System.currentTimeMillis() + 60000), type);
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        // delivered once, as the one-shot alarm is
        Intent fired = shadowOf(alarm).getSavedIntent();
        alarm.cancel();
        new AlarmBroadcast().onReceive(app, fired);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100 + type);
    }

    private static void opensMainScreenWith(Notification notification, int type) {
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(type, opens.getIntExtra("notificationType", -1));
        assertEquals("tasksAppChannel", notification.getChannelId());
    }

    @Test
    public void eachTypePostsItsNotification() {
        opensMainScreenWith(remind(0), 0);
        visit("p");
        opensMainScreenWith(remind(1), 1);
        visit("s");
        opensMainScreenWith(remind(2), 2);
        visit("f");
        opensMainScreenWith(remind(3), 3);
    }

    @Test
    public void remindersOfTwoTypesAreBothKept() {
        AlarmScheduler.scheduleAlarm(app, new Date(System.currentTimeMillis() + 60000), 2);
        AlarmScheduler.scheduleAlarm(app, new Date(System.currentTimeMillis() + 120000), 3);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("notificationType", -1));
    }

    @Test
    public void visitNotYetDueGetsNoReminder() {
        Visit visit = new Visit();
        visit.setPStatus("p");
        visit.setStartTime(CommonUtils.currentSeconds() + 3600);
        PlannedVisitStoreFactory.create(app).insert(visit);

        assertNull(remind(1));
    }
}
