package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import android.location.Location;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Planned visits of a day fetched through PlannedVisitStore.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannedVisitSyncTest {

    private StandIn standIn;
    private PlannedVisitStore store;
    private Calendar today;
    private int tenOClock;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfPlannedVisitsURL", "zfPlannedVisits", "zfAccomplishedVisitsURL", "zfAccomplishedVisits",
                "zfCheckInOutURL", "zfCheckInOut", "zfQuizAnswersURL", "zfQuizAnswers").withAccount();
        store = PlannedVisitStoreFactory.create(standIn.context);
        today = Calendar.getInstance();
        tenOClock = CommonUtils.getStartOfDaySeconds(today) + 36000;
        standIn.seed("customers", "{\"zfCustomerId\":3001,\"accountId\":" + StandIn.ACCOUNT + ",\"name\":\"Bakery\","
                + "\"contacts\":[{\"name\":\"Rui\",\"methods\":[{\"type\":\"phone\",\"value\":\"555\"}]}]}");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void seedPlan(final long id, final int start) throws Exception {
        standIn.seed("plannedVisits", "{\"zfPlannedVisitId\":" + id + ",\"zfAppUserId\":" + StandIn.USER
                + ",\"zfCustomerId\":3001,\"startTime\":" + start + ",\"endTime\":" + (start + 3600) + ",\"title\":\"Restock\","
                + "\"payload\":{\"tasks\":[{\"task\":\"Count shelves\",\"answerType\":\"text\",\"taskTime\":5}]},"
                + "\"ZfVisitQuizzes\":[{\"zfQuizId\":9,\"title\":\"Survey\",\"when\":\"checkout\",\"questions\":[]}]}");
    }

    private List<Visit> fetchToday(final int expected) throws Exception {
        standIn.events.clear();
        store.syncDay(true, today, null);
        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 46 || c.getIndex() == 47));
        final List<Visit> visits = store.getForDay(today);
        assertEquals(expected, visits.size());
        return visits;
    }

    @Test
    public void dayIsFetchedWithItsCustomerTasksAndForm() throws Exception {
        seedPlan(4001, tenOClock);

        final Visit visit = fetchToday(1).get(0);

        assertEquals(4001, visit.getPlannedVisitForeignId());
        assertEquals("p", visit.getPStatus());
        assertEquals(tenOClock, visit.getStartTime(false));
        assertEquals("Restock", visit.getVisitTitle());
        assertEquals("Bakery", CustomerStoreFactory.create(standIn.context).getByForeignId(3001).getName());
        assertEquals("Rui", ContactStoreFactory.create(standIn.context).listByCustomer(3001).get(0).getName());
        final List<Task2> tasks = TaskStoreFactory.create(standIn.context).getTasksForVisit(visit.getRowId());
        assertEquals("Count shelves", tasks.get(0).getTask());
        final Form form = DaoFactory.getFormDao(standIn.context).getAll().get(0);
        assertEquals(visit.getRowId(), form.getVisitId());
        assertEquals("Survey", form.getTitle());
        assertEquals("n", form.getPayload());
    }

    private Reading2 readingAt(final double lat, final double lon) {
        final Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        final Reading2 reading = new Reading2();
        reading.setReadings(new JSONObject());
        reading.setLocation(location);
        reading.setTimestamp(CommonUtils.currentSeconds());
        return reading;
    }

    private Visit sendAndWait(final Visit visit) throws Exception {
        store.insert(visit);
        standIn.put("plannedVisitsCheckinLastSyncTime", "0");
        store.syncAll();
        assertTrue(StandIn.waitFor(() -> "a".equals(store.getById(visit.getRowId()).getSyncStatus())));
        return store.getById(visit.getRowId());
    }

    @Test
    public void checkInThenCheckOutReachTheServer() throws Exception {
        seedPlan(4001, tenOClock);
        Visit visit = fetchToday(1).get(0);

        visit.setPStatus("s");
        visit.setSyncStatus("n");
        visit.setCheckinTime(tenOClock + 60);
        visit.setReadingCheckin(readingAt(-23.5, -46.6));
        visit = sendAndWait(visit);

        final long accomplished = visit.getAccomplishedId();
        assertTrue(accomplished > 0);
        assertEquals("s", standIn.state("plannedVisits").getJSONObject(0).getString("status"));

        visit.setPStatus("f");
        visit.setSyncStatus("e");
        visit.setCheckoutTime(CommonUtils.currentSeconds());
        visit.setReadingCheckout(readingAt(-23.6, -46.7));
        visit = sendAndWait(visit);

        assertEquals("f", visit.getPStatus());
        assertEquals(accomplished, visit.getAccomplishedId());
        final JSONObject done = standIn.state("accomplishedVisits").getJSONObject(0);
        assertEquals(accomplished, done.getLong("zfAccomplishedVisitId"));
        assertEquals(-23.6, done.getDouble("finishLat"), 0.0001);
        assertEquals("f", standIn.state("plannedVisits").getJSONObject(0).getString("status"));
    }

    /** Today's plan, fetched and then checked in on the phone, its check-in still to be sent. */
    private Visit checkedInToday() throws Exception {
        seedPlan(4001, tenOClock);
        final Visit visit = fetchToday(1).get(0);
        visit.setPStatus("s");
        visit.setSyncStatus("n");
        visit.setReadingCheckin(readingAt(-23.5, -46.6));
        store.insert(visit);
        return visit;
    }

    @Test
    public void aCheckInSentFromSeveralThreadsAtOnceReachesTheServerOnce() throws Exception {
        final Visit visit = checkedInToday();
        final CountDownLatch start = new CountDownLatch(1);
        final List<Thread> senders = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            senders.add(new Thread(() -> {
                try {
                    start.await();
                    SyncFactory.getSettingsSync(standIn.context).sendCheckInOut();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
        }
        senders.forEach(Thread::start);
        start.countDown();
        for (final Thread sender : senders) sender.join();

        assertTrue(StandIn.waitFor(() -> "a".equals(store.getById(visit.getRowId()).getSyncStatus())));
        StandIn.settle();
        assertEquals(1, standIn.state("checkInOutEvents").length());
    }

    @Test
    public void cancelReachesTheServer() throws Exception {
        seedPlan(4001, tenOClock);
        Visit visit = fetchToday(1).get(0);

        visit.setPStatus("c");
        visit.setSyncStatus("e");
        visit.setRecordFlags(CommonUtils.currentSeconds());
        visit.setPayload(new JSONObject(visit.getPayload()).put("result",
                new JSONObject().put("readingCanceled", readingAt(1, 2).getReadings())).toString());
        visit.setCustomVisitCancelReason("Closed");
        visit = sendAndWait(visit);

        final JSONObject plan = standIn.state("plannedVisits").getJSONObject(0);
        assertEquals("c", plan.getString("status"));
        assertEquals("Closed", plan.getJSONObject("cancel").getString("customVisitCancelReason"));
        assertEquals("c", visit.getPStatus());
    }

    @Test
    public void planGoneFromTheServerLeavesTheDayOnTheNextFetch() throws Exception {
        seedPlan(4001, tenOClock);
        seedPlan(4002, tenOClock + 7200);
        final Visit other = new Visit();
        other.setPStatus("p");
        other.setSyncStatus("a");
        other.setCompanyForeignId(1);
        other.setStartTime(tenOClock - 86400);
        other.setEndTime(tenOClock - 86400 + 600);
        store.insert(other);
        fetchToday(2);

        standIn.reset();
        standIn.withAccount();
        seedPlan(4002, tenOClock + 7200);
        final Visit left = fetchToday(1).get(0);

        assertEquals(4002, left.getPlannedVisitForeignId());
        assertEquals(2, store.getAll().size());
    }

    @Test
    public void planFetchedByIdJoinsTheDayWithoutRemovingItsOtherPlans() throws Exception {
        seedPlan(4001, tenOClock);
        fetchToday(1);
        seedPlan(4002, tenOClock + 7200);
        final List<android.os.Message> replies = new java.util.ArrayList<>();
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(final android.os.Message msg) {
                replies.add(android.os.Message.obtain(msg));
            }
        };

        store.syncVisitById(4002, handler);

        assertTrue(StandIn.waitFor(() -> !replies.isEmpty()));
        assertEquals(46, replies.get(0).what);
        assertEquals(4002, replies.get(0).getData().getLong("zfPlannedVisitId"));
        assertEquals(2, store.getForDay(today).size());
        assertEquals(tenOClock + 7200, store.getCurrent(4002).getStartTime(false));
    }

    @Test
    public void unknownDeviceReportsAnError() throws Exception {
        standIn.put("deviceId", "99");
        store.syncDay(true, today, null);
        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 48));
    }

    @Test
    public void offlineVisitSendsAllItsStepsAtOnce() throws Exception {
        seedPlan(4001, tenOClock);
        Visit visit = fetchToday(1).get(0);

        visit.setPStatus("foff");
        visit.setSyncStatus("e");
        visit.setCheckinTime(tenOClock + 60);
        visit.setReadingCheckin(readingAt(-23.5, -46.6));
        visit.setCheckoutTime(CommonUtils.currentSeconds());
        visit.setReadingCheckout(readingAt(-23.6, -46.7));
        visit = sendAndWait(visit);

        assertEquals("f", visit.getPStatus());
        assertTrue(visit.getAccomplishedId() > 0);
        assertEquals(1, standIn.state("accomplishedVisits").length());
        assertEquals(2, standIn.state("checkInOutEvents").length());
        assertEquals("f", standIn.state("plannedVisits").getJSONObject(0).getString("status"));
    }

    @Test
    public void aPhotoWhoseFileIsGoneNoLongerHoldsUpTheUploads() throws Exception {
        final Visit visit = new Visit();
        visit.setPStatus("f");
        visit.setSyncStatus("a");
        visit.setCompanyForeignId(StandIn.COMPANY);
        final VisitPhotoPath photo = new VisitPhotoPath();
        photo.setParentId(store.insert(visit));
        photo.setName("n");
        photo.setPhotoId("checkin");
        photo.setFilePath(new File(standIn.context.getFilesDir(), "gone.jpg").getPath());
        final RecordStore photos = RecordStoreFactory.create(standIn.context);
        photos.insert(photo);

        SyncFactory.getSettingsSync(standIn.context).uploadPendingAttachment();

        assertTrue(photos.getAll().isEmpty());
    }

    @Test
    public void refusedCheckInStaysToBeSent() throws Exception {
        final Visit visit = checkedInToday();
        standIn.put("deviceId", "99");
        standIn.events.clear();

        store.syncAll();

        assertNotNull(standIn.event(PhaseHolder.class, p -> p.getPhase() == 3));
        assertEquals("n", store.getById(visit.getRowId()).getSyncStatus());
        assertEquals(0, standIn.state("accomplishedVisits").length());
    }
}
