package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Answered tasks sent through TaskStore.syncCompanies (CheckInOutSync).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInOutSyncTest {

    private StandIn standIn;
    private TaskStore tasks;
    private long visitRow;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfCheckInOutURL", "zfCheckInOut").withAccount();
        tasks = TaskStoreFactory.create(standIn.context);
        final Visit visit = new Visit();
        visit.setPStatus("s");
        visit.setSyncStatus("a");
        visit.setCompanyForeignId(StandIn.COMPANY);
        visit.setAccomplishedId(6001);
        visitRow = PlannedVisitStoreFactory.create(standIn.context).insert(visit);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private Task2 answered(final long visitId, final String answer) {
        final Task2 task = new Task2();
        task.setVisitId(visitId);
        task.setTask("Count shelves");
        task.setAnswerType("text");
        task.setStatus("n");
        task.setSyncStatus("u");
        task.setAnswer(answer);
        task.setRowId(tasks.insertTask(task));
        return task;
    }

    @Test
    public void answeredTasksReachTheServerAndTurnSent() throws Exception {
        answered(visitRow, "12");

        tasks.syncCompanies();

        assertTrue(StandIn.waitFor(() -> tasks.getTasksByStatus("a") != null));
        final List<Task2> all = tasks.getTasksForVisit(visitRow);
        assertEquals(1, all.size());
        assertEquals("a", all.get(0).getSyncStatus());
        final JSONObject update = standIn.state("taskUpdates").getJSONObject(0);
        assertEquals(6001, update.getLong("zfAccomplishedVisitId"));
        final JSONArray sent = update.getJSONArray("tasks");
        assertEquals("12", sent.getJSONObject(0).getString("answer"));
    }

    @Test
    public void twoTasksOfOneVisitAreSentOnceEach() throws Exception {
        answered(visitRow, "12");
        answered(visitRow, "7");

        tasks.syncCompanies();

        assertTrue(StandIn.waitFor(() -> tasks.getTasksByStatus("a") != null));
        assertEquals(2, standIn.state("taskUpdates").getJSONObject(0).getJSONArray("tasks").length());
    }

    @Test
    public void taskOfAVisitWithoutAccomplishedIdWaits() throws Exception {
        answered(visitRow + 100, "7");

        tasks.syncCompanies();

        assertTrue(StandIn.waitFor(() -> standIn.state("requests").length() == 1));
        StandIn.settle();
        assertEquals(1, tasks.getTasksByStatus("u").size());
        assertEquals(0, standIn.state("taskUpdates").length());
    }

    @Test
    public void failedPostPutsTasksBackInLine() throws Exception {
        answered(visitRow, "12");
        standIn.put("zfCheckInOutURL", "http://127.0.0.1:1/zfCheckInOut");

        tasks.syncCompanies();

        assertTrue(StandIn.waitFor(() -> tasks.getTasksByStatus("u") != null && tasks.getTasksByStatus("q") == null));
        assertEquals(1, tasks.getTasksForVisit(visitRow).size());
    }
}
