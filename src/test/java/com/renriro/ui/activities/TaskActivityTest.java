package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.AlarmManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.renriro.app.ZmActivity;
import com.renriro.general.ZmTaskReceiver;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.fragments.visit.TasksFragment;
import com.zlifecare.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * A visit's tasks answered from its task list (TasksFragment, TaskActivity), the answers sent by
 * CheckInOutSync, and the task reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    Application context;
    StandInFixture standIn;
    TaskStore tasks;
    long visitRow;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        standIn = new StandInFixture(context).point("zfCheckInOutURL");
        standIn.seed("devices", "{\"deviceId\":7001,\"deviceKey\":\"k7001\"}");
        standIn.seed("companies", "{\"zfCompanyId\":101,\"accountId\":501}");
        standIn.seed("appUsers", "{\"zfAppUserId\":1001,\"accountId\":501,\"name\":\"Ana\",\"activeDeviceId\":7001}");
        SettingsFactory.create(context).putValue("deviceId", "7001");
        SettingsFactory.create(context).putValue("deviceKey", "k7001");
        SettingsFactory.create(context).putValue("httpToken", "t7001");
        SettingsFactory.create(context).putValue("appUserSelected", "1001");
        Company2 company = new Company2();
        company.setCompanyForeignId(101);
        company.setAccountId(501);
        company.setAppUserId(1001);
        CompanyStoreFactory.create(context).add(company);

        Visit visit = new Visit();
        visit.setPStatus("s");
        visit.setSyncStatus("a");
        visit.setCompanyForeignId(101);
        visit.setAccomplishedId(6001);
        visit.setPlannedVisitForeignId(4001);
        visitRow = PlannedVisitStoreFactory.create(context).insert(visit);
        tasks = TaskStoreFactory.create(context);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    long task(String title, String type) {
        Task2 task = new Task2();
        task.setVisitId(visitRow);
        task.setTask(title);
        task.setAnswerType(type);
        task.setStatus("n");
        task.setSyncStatus("n");
        task.setTaskTime(CommonUtils.currentSeconds() + 600);
        task.setNotifyTime(300);
        return tasks.insertTask(task);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The visit's task list, as the visit screens show it in their tasks tab. */
    RecyclerView taskList() {
        ZmActivity host = Robolectric.buildActivity(ZmActivity.class).setup().get();
        TasksFragment fragment = new TasksFragment();
        Bundle args = new Bundle();
        args.putLong("plannedVisitId", visitRow);
        fragment.readArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        RecyclerView list = fragment.getView().findViewById(R.id.rvTasks);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** Taps "answer" on row i and opens the screen it starts. */
    static TaskActivity answer(RecyclerView list, int i) {
        list.getChildAt(i).findViewById(R.id.btnTaskFinished).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TaskActivity screen = Robolectric.buildActivity(TaskActivity.class, started).setup().get();
        idle();
        return screen;
    }

    /** Takes a picture with the camera screen the task opens, and hands it back. */
    static void takePicture(TaskActivity screen) {
        screen.findViewById(R.id.ivPhotoIconAnswer).performClick();
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        idle();
        camera.findViewById(R.id.ibTakePicture).performClick();
        idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
    }

    @Test
    public void aVisitsTasksAreAnsweredAndTheAnswersReachTheServer() throws Exception {
        long text = task("Count shelves", "string");
        long toggle = task("Fridge on", "boolean");
        long picture = task("Front photo", "picture");
        RecyclerView list = taskList();
        assertEquals(3, list.getAdapter().getItemCount());

        TaskActivity screen = answer(list, 0);
        ((EditText) screen.findViewById(R.id.etTaskString)).setText("12");
        screen.findViewById(R.id.llSaveTaskButton).performClick();
        assertTrue(screen.isFinishing());

        screen = answer(list, 1);
        ToggleSwitch toggleSwitch = screen.findViewById(R.id.tsTaskSwitch);
        toggleSwitch.getChildAt(1).performClick();
        screen.findViewById(R.id.llSaveTaskButton).performClick();
        assertTrue(screen.isFinishing());

        screen = answer(list, 2);
        takePicture(screen);
        String key = ((TextView) screen.findViewById(R.id.tvAnswer)).getText().toString();
        screen.findViewById(R.id.llSaveTaskButton).performClick();
        assertTrue(screen.isFinishing());
        // The picture waits for its upload.
        assertEquals("n", FileStoreFactory.create(context).getByS3Key(key).getStatus());

        assertTrue(waitFor(() -> "a".equals(tasks.getTask(text).getSyncStatus())
                && "a".equals(tasks.getTask(toggle).getSyncStatus())
                && "a".equals(tasks.getTask(picture).getSyncStatus())));
        StringBuilder sent = new StringBuilder();
        JSONArray updates = standIn.state("taskUpdates");
        for (int i = 0; i < updates.length(); i++) {
            assertEquals(6001, updates.getJSONObject(i).getLong("zfAccomplishedVisitId"));
            sent.append(updates.getJSONObject(i).getJSONArray("tasks"));
        }
        assertTrue(sent.toString(), sent.toString().contains("\"answer\":\"12\""));
        assertTrue(sent.toString(), sent.toString().contains("\"answer\":\"1\""));
        assertTrue(sent.toString(), sent.toString().contains(key.replace("/", "\\/")));
    }

    @Test
    public void aPictureTaskWithoutAFileIsNotSaved() throws Exception {
        long picture = task("Front photo", "picture");
        TaskActivity screen = answer(taskList(), 0);

        // A camera result without the file is ignored.
        screen.findViewById(R.id.ivPhotoIconAnswer).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("s3Key", "101/tasks/7001/x.jpg"));
        idle();
        screen.findViewById(R.id.llSaveTaskButton).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.need_answer), ShadowToast.getTextOfLatestToast());
        assertEquals("n", tasks.getTask(picture).getStatus());
    }

    @Test
    public void aTaskReminderShowsANotificationThatOpensTheVisitsTasks() throws Exception {
        long reminded = task("Count shelves", "string");

        // As the check-in sets the reminder of each task of the visit.
        Intent alarmIntent = new Intent(ZmTaskReceiver.alarmTriggerAction);
        alarmIntent.setClass(context, ZmTaskReceiver.class);
        alarmIntent.putExtra("taskId", reminded);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) reminded, alarmIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);

        // The manifest declares the receiver; Robolectric delivers only to registered ones.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(alarmIntent, 0).size());
        context.registerReceiver(new ZmTaskReceiver(), new IntentFilter(ZmTaskReceiver.alarmTriggerAction));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        alarm.operation.send();
        idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification((int) reminded);
        assertNotNull(shown);
        assertEquals("Count shelves", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(visitRow, opens.getLongExtra("goToTasksVisit", -1));
    }
}
