package com.renriro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.FromStart;
import com.renriro.SignedIn;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmMainIntentService;
import com.renriro.general.distance.DistanceMatrix;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.MainFragment;
import com.renriro.ui.fragments.VisitsHistory;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.zlifecare.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Check-in of a planned visit (J12, workforce only), opened from the visit's row on today's visits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CheckinFragmentTest {

    private FromStart start;
    private PlannedVisitStore visits;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        start = new FromStart().company(StartTest.PHONE, ",\"zfServiceId\":3,\"config\":{\"showWaitingOptionsOnCheckin\":1},"
                + "\"visitTypes\":[{\"type\":\"Delivery\",\"description\":\"Delivery\"}]", "");
        visits = PlannedVisitStoreFactory.create(start.app);
        start.plan("Bakery", CommonUtils.currentSeconds() - 60, "p");
        main = start.home(StartTest.PHONE);
        visits.syncAll();
        assertTrue(SignedIn.await(() -> visits.getToday() != null && visits.getToday().size() == 1));
    }

    @After
    public void tearDown() {
        start.stop();
    }

    private Visit visit() {
        return visits.getToday().get(0);
    }

    /** Opens the check-in as a tap on the visit's row does. */
    private CheckinFragment open() throws Exception {
        return (CheckinFragment) FromStart.tapTodaysVisit(main);
    }

    /** Checks in with the first visit type, answering the wait question with that option. */
    private void checkInWaiting(int waitOption) throws Exception {
        View root = open().getView();
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        root.findViewById(R.id.llCheckinButton).performClick();
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) wait.findViewById(R.id.rgTime)).check(waitOption);
        wait.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plannedVisitArrivesWaitsAndStarts() throws Exception {
        SignedIn.reading(start.app, -23.45, -46.63, CommonUtils.currentSeconds());
        checkInWaiting(R.id.rb15);

        assertEquals("w", visit().getPStatus());
        assertEquals(start.app.getString(R.string.visit_arrived_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(SignedIn.await(() -> start.standIn.state("checkInOutEvents").length() == 1));
        assertEquals("arrival", start.standIn.state("checkInOutEvents").getJSONObject(0).getString("kind"));
        assertTrue(SignedIn.await(() -> "a".equals(visit().getSyncStatus())));

        // Check-ins are sent at most every 20 s: the start comes later.
        SettingsFactory.create(start.app).putValue("plannedVisitsCheckinLastSyncTime", "0");
        View root = open().getView();
        root.findViewById(R.id.llCheckinButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("s", visit().getPStatus());
        assertEquals(start.app.getString(R.string.visit_started_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(SignedIn.await(() -> start.standIn.state("checkInOutEvents").length() == 2));
        assertEquals("checkIn", start.standIn.state("checkInOutEvents").getJSONObject(1).getString("kind"));
        assertTrue(FromStart.tapTodaysVisit(main) instanceof CheckoutFragment);
    }

    @Test
    public void tappingTheWaitingNotificationStartsTheVisit() throws Exception {
        SignedIn.reading(start.app, -23.45, -46.63, CommonUtils.currentSeconds());
        checkInWaiting(R.id.rb15);

        NotificationManager notifications = (NotificationManager) start.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(visit().getWaitTime()).contentIntent.send();
        Intent started = shadowOf(start.app).getNextStartedService();
        Robolectric.buildIntentService(ZmMainIntentService.class, started).create().handleIntent();

        assertEquals("s", visit().getPStatus());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aTaskDueLaterGetsItsReminderAlarmAtCheckIn() throws Exception {
        Task2 task = new Task2();
        task.setVisitId(visit().getRowId());
        task.setTask("Count shelves");
        task.setTaskTime(CommonUtils.currentSeconds() + 3600);
        task.setNotifyTime(600);
        TaskStoreFactory.create(start.app).insertTask(task);
        SignedIn.reading(start.app, -23.45, -46.63, CommonUtils.currentSeconds());

        checkInWaiting(R.id.rb0);

        assertEquals("s", visit().getPStatus());
        AlarmManager alarms = (AlarmManager) start.app.getSystemService(Context.ALARM_SERVICE);
        boolean reminder = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            reminder |= alarm.getTriggerAtMs() == CommonUtils.secondsToMillis(task.getTaskTime() - 600);
        }
        assertTrue(reminder);
    }

    @Test
    public void withoutAReadingTheCheckInWaitsForALocation() throws Exception {
        View root = open().getView();
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        root.findViewById(R.id.llCheckinButton).performClick();
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        wait.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("p", visit().getPStatus());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, start.standIn.state("checkInOutEvents").length());
    }

    @Test
    public void theEtaButtonStoresTheTravelTimeTheServiceComputed() throws Exception {
        SignedIn.reading(start.app, -23.45, -46.63, CommonUtils.currentSeconds());
        View root = open().getView();
        root.findViewById(R.id.btnCalcEta).performClick();

        // The customer is 0.1 degree of latitude (11.1 km) from the reading: 1001 s at 40 km/h.
        assertTrue(SignedIn.await(() -> GeneralHelper.loadPlannedVisitEta(start.app, visit().getRowId() + "") != null));
        DistanceMatrix eta = GeneralHelper.loadPlannedVisitEta(start.app, visit().getRowId() + "");
        assertEquals(eta.getStatusTime() + 1001, (int) eta.getEta());
    }

    @Test
    public void theCheckInNotificationOpensTheVisitThatIsDue() throws Exception {
        CheckinFragment.readArguments(new Bundle());
        Bundle extras = new Bundle();
        extras.putInt("notificationType", 1);
        MainActivity opened = (MainActivity) start.start(new Intent(start.app, MainActivity.class).putExtras(extras)).get();

        Fragment shown = opened.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(shown instanceof CheckinFragment);
        assertEquals("Bakery", ((android.widget.TextView) shown.getView().findViewById(R.id.tvCustomerName)).getText().toString());
    }

    @Test
    public void theFinishedVisitNotificationWithoutAnAccomplishedIdOpensTheHistory() throws Exception {
        Visit finished = visit();
        finished.setPStatus("f");
        finished.setAccomplishedId(-1);
        visits.insert(finished);
        // Tapped while a home screen shows; its plan sync is an ordinary one for the first home screen.
        ActivityController<? extends Activity> shown = start.start(new Intent(start.app, MainActivity.class));
        shown.pause().get().setIntent(new Intent(start.app, MainActivity.class).putExtra("notificationType", 3));
        MainActivity opened = (MainActivity) shown.resume().get();

        assertTrue(SignedIn.await(() -> opened.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof VisitsHistory));
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
    }
}
