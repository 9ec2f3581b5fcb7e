package com.renriro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;

import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.PlannedVisitSync;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.renriro.general.ZmApplication;
import com.renriro.general.ZmMainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The background upload job, scheduled when the main screen resumes and run by the job
 * dispatcher when it is due.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobServiceTest {

    private Application app;
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        new FirebaseJobDispatcher(new GooglePlayDriver(app)).cancelAll();
        standIn = new StandInFixture(app).point("zfCheckInOutURL");
        long company = standIn.signedUp("\"name\":\"Acme\"", "+5511999990000").getLong("zfCompanyId");
        // the dispatcher binds to the job's service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncJobService.class),
                Robolectric.setupService(SyncJobService.class).onBind(null));

        PlannedVisitStore visits = PlannedVisitStoreFactory.create(app);
        Visit checkedIn = new Visit();
        checkedIn.setCompanyForeignId(company);
        checkedIn.setCustomerForeignId(3001L);
        checkedIn.setPStatus("s");
        checkedIn.setSyncStatus("n");
        checkedIn.setCheckinTime(CommonUtils.currentSeconds() - 60);
        Location location = new Location("gps");
        location.setLatitude(-23.5);
        location.setLongitude(-46.6);
        Reading2 reading = new Reading2();
        reading.setReadings(new JSONObject());
        reading.setLocation(location);
        reading.setTimestamp(CommonUtils.currentSeconds() - 60);
        checkedIn.setReadingCheckin(reading);
        visits.insert(checkedIn);

        Visit sent = new Visit();
        sent.setCompanyForeignId(company);
        sent.setPStatus("s");
        sent.setSyncStatus("a");
        sent.setAccomplishedId(6001);
        Task2 task = new Task2();
        task.setVisitId(visits.insert(sent));
        task.setTask("Count shelves");
        task.setAnswerType("text");
        task.setStatus("n");
        task.setSyncStatus("u");
        task.setAnswer("12");
        TaskStoreFactory.create(app).insertTask(task);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void resumedMainScreenStartsTheJobThatUploadsPendingCheckIns() throws Exception {
        // holding the check-in upload's lock keeps the job's work running
        synchronized (PlannedVisitSync.class) {
            ZmApplication.notifyActivityResumed();

            assertEquals(ZmMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // the job is not over while its work runs, so its service stays bound
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        }
        assertTrue(StandInFixture.await(() -> standIn.state("taskUpdates").length() == 1
                && standIn.state("checkInOutEvents").length() == 1));
        assertTrue(StandInFixture.await(() -> shadowOf(app).getBoundServiceConnections().isEmpty()));
        assertEquals("checkIn", standIn.state("checkInOutEvents").getJSONObject(0).getString("kind"));
    }
}
