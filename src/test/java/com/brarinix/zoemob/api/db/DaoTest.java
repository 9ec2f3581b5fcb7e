package com.brarinix.zoemob.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.engine.SyncDispatcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each DAO family through DaoFactory, as the stores reach it: write, read back, update, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void customersAreMergedByForeignIdAndDeleted() throws Exception {
        CustomerDao dao = DaoFactory.getCustomerDao(context);
        dao.open();
        CustomerInfo customer = new CustomerInfo();
        customer.setForeignId(501);
        customer.setAccountId(7);
        customer.setName("Clinic A");
        customer.setExternalId("lead");
        long id = dao.save(customer);

        CustomerInfo again = new CustomerInfo();
        again.setForeignId(501);
        again.setAccountId(7);
        again.setName("Clinic B");
        assertEquals(id, dao.save(again));

        CustomerInfo stored = dao.getByCustomerForeignId(501);
        assertEquals("Clinic B", stored.getName());
        assertEquals(1, dao.getByAccount(7, true).size());
        assertEquals(1, dao.deleteById(id));
        assertNull(dao.getByCustomerForeignId(501));
    }

    @Test
    public void visitResultsApplyToTheirVisitTypesOnly() throws Exception {
        VisitResultDao dao = DaoFactory.getVisitResultDao(context);
        dao.open();
        dao.save(result(11, "Sold", null));
        dao.save(result(12, "Revisit", "[\"3\",\"7\"]"));
        VisitResult2 renamed = result(11, "Sold out", null);
        dao.save(renamed);

        assertEquals("Sold out", dao.findByVisitResultId(11).getDesc());
        assertEquals(2, dao.listByAccount(7).size());
        assertEquals(2, dao.listApplicable(7, 7).size());
        assertEquals(1, dao.listApplicable(5, 7).size());
    }

    private static VisitResult2 result(long foreignId, String desc, String restriction) {
        VisitResult2 result = new VisitResult2();
        result.setVisitResultForeignId(foreignId);
        result.setAccountId(7);
        result.setDesc(desc);
        result.setVisitTypeRestriction(restriction);
        return result;
    }

    @Test
    public void tasksAreAnsweredInPlace() throws Exception {
        TaskDao dao = DaoFactory.getTaskDao(context);
        dao.open();
        Task2 task = new Task2();
        task.setVisitId(3);
        task.setTask("Check the fridge");
        task.setTaskTime(1000);
        task.setSyncStatus("a");
        long id = dao.insertTask(task);

        Task2 stored = dao.findById(id);
        stored.setAnswer("ok");
        stored.setSyncStatus("u");
        assertEquals(id, dao.insertTask(stored, true));

        assertEquals(1, dao.findByVisitId(3).size());
        assertEquals("ok", dao.findBySyncStatus("u").get(0).getAnswer());
        assertTrue(dao.findBySyncStatus("a").isEmpty());
    }

    @Test
    public void tagsAndCancelReasonsAreStoredPerVisitAndAccount() throws Exception {
        TagDao tags = DaoFactory.getTagDao(context);
        tags.open();
        Tag tag = new Tag();
        tag.setCompanyId(9);
        tag.setVisitId(4);
        tag.setTag("delivery");
        tags.insertTag(tag);
        assertEquals("delivery", tags.findByVisitId(4).get(0).getTag());
        tags.deleteWhere("_visitId = 4", null);
        assertTrue(tags.findByCompanyId(9).isEmpty());

        VisitCancelReasonDao reasons = DaoFactory.getVisitCancelReasonDao(context);
        reasons.open();
        reasons.insertReason(reason(21, "Closed"));
        reasons.insertReason(reason(22, "Absent"));
        reasons.insertReason(reason(21, "Closed today"));
        List<VisitCancelReason2> list = reasons.findByAccountId(7);
        assertEquals(2, list.size());
        assertEquals("Absent", list.get(0).getDesc());
        assertEquals("Closed today", reasons.findByForeignId(21).getDesc());
    }

    private static VisitCancelReason2 reason(long foreignId, String desc) {
        VisitCancelReason2 reason = new VisitCancelReason2();
        reason.setForeignId(foreignId);
        reason.setAccountId(7);
        reason.setDesc(desc);
        return reason;
    }

    @Test
    public void appUsersKeepTheirDeviceAndPanelAccess() throws Exception {
        AppUserDao dao = DaoFactory.getAppUserDao(context);
        dao.open();
        PanelAccess user = new PanelAccess();
        user.setAppUserId(30);
        user.setAccountId(7);
        user.setCustomerId(55);
        user.setName("Ana");
        user.setAvatarUrl("[{\"userId\":\"8\"}]");
        dao.saveAppUser(user);

        PanelAccess stored = dao.findByAccountAndDevice(55, 7);
        assertEquals("Ana", stored.getName());
        assertTrue(stored.hasPanelAccess());
        assertEquals(Long.valueOf(8), stored.getRepresentedUserId());
        assertEquals(stored.getRowId(), dao.findByAppUserId(30).getRowId());
    }

    @Test
    public void photosKeepTheirFileWhenSavedAgain() throws Exception {
        PlannedVisitImageDao dao = DaoFactory.getPlannedVisitImageDao(context);
        dao.open();
        VisitPhotoPath photo = new VisitPhotoPath();
        photo.setParentId(3);
        photo.setName("w");
        photo.setPhotoId("checkin");
        photo.setLabel("base64-image");
        photo.setFilePath("/sdcard/a.jpg");
        long id = dao.save(photo);

        VisitPhotoPath update = new VisitPhotoPath();
        update.setRowId(id);
        update.setParentId(3);
        update.setName("n");
        update.setPhotoId("checkin");
        dao.save(update);

        VisitPhotoPath stored = dao.getById(id);
        assertEquals("n", stored.getName());
        assertEquals("base64-image", stored.getLabel());
        assertEquals(1, dao.getImagesByVisitId(3L).size());
    }

    @Test
    public void finishedVisitsPendingUntilSynced() throws Exception {
        AccomplishedVisitTable dao = DaoFactory.getAccomplishedVisitTable(context);
        dao.open();
        CustomerVisitInfo visit = new CustomerVisitInfo();
        visit.setAccomplishedVisitId(900);
        visit.setUpdatedTime(30);
        visit.setStartTime(100);
        visit.setQuizzes("[]");
        long id = dao.insertVisit(visit);
        assertEquals(1, dao.getPendingVisits(30).size());

        CustomerVisitInfo stored = dao.getVisitByVisitId(900);
        assertEquals("[]", stored.getQuizzes());
        stored.setVisitFlags(1);
        assertEquals(id, dao.insertVisit(stored));
        assertTrue(dao.getPendingVisits(30).isEmpty());
    }

    @Test
    public void filesAndListsAreFoundByTheirKeys() throws Exception {
        FileDao files = DaoFactory.getFileDao(context);
        files.open();
        FileExtensions file = new FileExtensions();
        file.setStatus("w");
        file.setS3Key("visits/o'neil.jpg");
        file.setPath("/sdcard/b.jpg");
        files.save(file);
        assertEquals("/sdcard/b.jpg", files.getByS3Key("visits/o'neil.jpg").getPath());
        assertEquals(1, files.getByStatus("w").size());

        ListTable lists = DaoFactory.getListTable(context);
        lists.open();
        ListItemLoader list = new ListItemLoader();
        list.setForeignId(70);
        list.setListId(7);
        list.setTitle("Products");
        long listId = lists.saveList(list);
        ListItemTable items = DaoFactory.getListItemTable(context);
        ListItem item = new ListItem();
        item.setListId(listId);
        item.setTitle("Soap");
        items.insertItem(item);

        ListItemLoader stored = lists.findListByForeignId(70);
        assertEquals("Products", stored.getTitle());
        stored.load(context);
        assertEquals("Soap", stored.getItems().get(0).getTitle());
    }

    @Test
    public void plannedVisitChangesReachSubscribers() throws Exception {
        PlannedVisitsDao dao = DaoFactory.getPlannedVisitsDao(context);
        dao.open();
        Visit visit = new Visit();
        visit.setPlannedVisitForeignId(400);
        visit.setPStatus("p");
        long id = dao.savePlannedVisit(visit);
        assertEquals(id, dao.getPlannedVisitByForeignId(400).getRowId());

        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        try {
            dao.notifyChanged();
            SyncDispatcher.sendMessage(3);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(2, listener.phases.size());
        assertEquals(1, listener.phases.get(0).intValue());
        assertEquals(3, listener.codes.get(0).intValue());
        assertFalse(listener.phases.contains(3));
        assertNotNull(dao.getPlannedVisit(id));
    }

    @Test
    public void pendingCopyWithANewForeignIdKeepsTheCheckIn() throws Exception {
        PlannedVisitsDao dao = DaoFactory.getPlannedVisitsDao(context);
        dao.open();
        Visit visit = new Visit();
        visit.setPlannedVisitForeignId(500);
        visit.setPStatus("s");
        visit.setCheckinTime(100);
        visit.setRecordState(2);
        long id = dao.savePlannedVisit(visit);

        Visit copy = new Visit();
        copy.setRowId(id);
        copy.setPlannedVisitForeignId(501);
        copy.setPStatus("p");
        dao.savePlannedVisit(copy);
        assertEquals("s", dao.getPlannedVisit(id).getPStatus());
        assertEquals(100, dao.getPlannedVisit(id).getCheckinTime());
        assertEquals(2, dao.getPlannedVisit(id).getRecordState());
    }

    public static final class Listener {
        final List<Integer> phases = new ArrayList<>();
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onEvent(PhaseHolder holder) {
            phases.add(holder.getPhase());
        }

        @Subscribe
        public void onEvent(CodeHolder holder) {
            codes.add(holder.getIndex());
        }
    }
}
