package com.brarinix.zoemob.api.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.ListItem;
import com.brarinix.zoemob.api.db.ListItemLoader;
import com.brarinix.zoemob.api.db.Notification2;
import com.brarinix.zoemob.api.db.NotificationTable;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Record;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitCancelReason2;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.lists.CustomerStore;
import com.brarinix.zoemob.api.lists.CustomerStoreFactory;
import com.brarinix.zoemob.api.lists.ListItemStoreFactory;
import com.brarinix.zoemob.api.notifications.ItemStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.recorder.RecordWriterFactory;
import com.brarinix.zoemob.api.records.RecordStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.visit.VisitStore;
import com.brarinix.zoemob.api.visit.VisitStoreFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The stores as the screens reach them, through their factories.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void accountScopedStoresClearOnlyTheirAccount() {
        for (long account : new long[]{7, 8}) {
            VisitTypeEntity type = new VisitTypeEntity();
            type.setVisitResultForeignId(account * 10);
            type.setAccountId(account);
            AccountStoreFactory.create(context).insert(type);
            VisitResult2 result = new VisitResult2();
            result.setVisitResultForeignId(account * 10);
            result.setAccountId(account);
            ItemStoreFactory.create(context).save(result);
            VisitCancelReason2 reason = new VisitCancelReason2();
            reason.setForeignId(account * 10);
            reason.setAccountId(account);
            RecordStoreFactory.create(context).save(reason);
            Company2 company = new Company2();
            company.setCompanyForeignId(account * 10);
            company.setAccountId(account);
            com.brarinix.zoemob.api.company2.CompanyStoreFactory.create(context).add(company);
        }

        assertEquals(1, AccountStoreFactory.create(context).countByAccount(7));
        assertEquals(1, ItemStoreFactory.create(context).countByAccount(7));
        assertEquals(1, RecordStoreFactory.create(context).countByAccount(7));
        assertEquals(1, com.brarinix.zoemob.api.company2.CompanyStoreFactory.create(context).countByAccount(7));

        assertTrue(AccountStoreFactory.create(context).getByAccount(7).isEmpty());
        assertEquals(1, AccountStoreFactory.create(context).getByAccount(8).size());
        assertTrue(ItemStoreFactory.create(context).listByAccount(7).isEmpty());
        assertEquals(80, RecordStoreFactory.create(context).getById(80).getForeignId());
        assertNull(com.brarinix.zoemob.api.company2.CompanyStoreFactory.create(context).getByForeignId(70));
        assertEquals(1, com.brarinix.zoemob.api.company2.CompanyStoreFactory.create(context).getAll().size());
    }

    @Test
    public void plannedVisitsAreFoundByStatusAndCompany() {
        PlannedVisitStore store = PlannedVisitStoreFactory.create(context);
        store.insert(visit(401, 10, "p", 2000));
        store.insert(visit(402, 10, "f", 1000));
        store.insert(visit(403, 11, "p", 3000));

        assertEquals(2, store.getByArgsOrdered(new String[]{"p"}).size());
        assertEquals(1, store.getByCompanyWhere(10, new String[]{"p", "s"}).size());
        assertEquals(402, store.getAllOrdered().get(0).getPlannedVisitForeignId());
        assertEquals(2, store.deleteByCompany(10));
        assertEquals(1, store.getAll().size());
    }

    private static Visit visit(long foreignId, long companyId, String status, int start) {
        Visit visit = new Visit();
        visit.setPlannedVisitForeignId(foreignId);
        visit.setCompanyForeignId(companyId);
        visit.setPStatus(status);
        visit.setStartTime(start);
        return visit;
    }

    @Test
    public void tasksMoveBetweenSyncStatusesTogether() {
        TaskStore store = TaskStoreFactory.create(context);
        Task2 first = new Task2();
        first.setVisitId(5);
        first.setSyncStatus("a");
        Task2 second = new Task2();
        second.setVisitId(5);
        second.setSyncStatus("a");
        store.saveTasks(Arrays.asList(first, second));

        store.updateSyncStatus("a", "u");
        assertEquals(2, store.getTasksByStatus("u").size());
        assertNull(store.getTasksByStatus("a"));
        assertEquals(2, store.countPlannedTasks(5));
        assertEquals(0, store.countPlannedTasks(-1));
    }

    @Test
    public void visitTagsAreReplacedAndInvalidIdsIgnored() {
        VisitStore store = VisitStoreFactory.create(context);
        store.saveVisitTasks(3, 9, Arrays.asList("delivery", "audit"));
        store.saveVisitTasks(3, 9, Arrays.asList("audit"));
        store.saveVisitTasks(-1, 9, Arrays.asList("ignored"));

        assertEquals(1, store.getPlannedVisitTasks(3).size());
        assertEquals("audit", store.getVisitTasks(9).get(0).getTag());
        assertNull(store.getPlannedVisitTasks(4));
    }

    @Test
    public void filesChangeStatusAndAreDeletedByStatus() {
        FileStore store = FileStoreFactory.create(context);
        FileExtensions file = new FileExtensions();
        file.setStatus("n");
        file.setS3Key("tasks/1.jpg");
        store.insert(file);

        store.updateStatus("n", "q");
        assertEquals(1, store.getByStatus("q").size());
        store.deleteByStatus("q");
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void onlySyncedFinishedVisitsAreListedPerCustomer() {
        com.brarinix.zoemob.api.company.CompanyStore store = CompanyStoreFactory.create(context);
        for (long id : new long[]{900, 901}) {
            CustomerVisitInfo visit = new CustomerVisitInfo();
            visit.setAccomplishedVisitId(id);
            visit.setCustomerId(55);
            visit.setStartTime((int) id);
            visit.setVisitFlags(id == 900 ? 1 : 0);
            store.insert(visit);
        }

        assertEquals(900, store.findByCustomer(55).get(0).getAccomplishedVisitId());
        assertEquals(1, store.findByCustomer(55).size());
        assertEquals(2, store.countByCustomer(55));
        assertTrue(store.findByCustomer(55).isEmpty());
    }

    @Test
    public void appUsersAreFoundByIdAccountAndThisDevice() {
        SettingsFactory.create(context).putValue("deviceId", "77");
        AppUserStore store = AppUserStoreFactory.create(context);
        PanelAccess mine = new PanelAccess();
        mine.setAppUserId(30);
        mine.setAccountId(7);
        mine.setCustomerId(77);
        store.save(mine);
        PanelAccess colleague = new PanelAccess();
        colleague.setAppUserId(31);
        colleague.setAccountId(7);
        colleague.setCustomerId(78);
        store.save(colleague);

        assertEquals(2, store.listByAccount(7).size());
        assertEquals(30, store.getByAccount(7).getAppUserId());
        assertEquals(1, store.deleteByDeviceAndAccount(77, 7));
        assertNull(store.getById(30));
        assertEquals(31, store.getById(31).getAppUserId());
    }

    @Test
    public void notificationsAreCountedUntilViewed() throws Exception {
        NotificationTable table = DaoFactory.getNotificationTable(context);
        table.open();
        for (String id : new String[]{"a", "b"}) {
            Notification2 notification = new Notification2();
            notification.setForeignId(id);
            notification.setCompanyForeignId(10);
            notification.setWhere("notifHistory");
            notification.setEventType("cmdSyncZfCustomer");
            notification.setJsonData(new JSONObject());
            table.insertNotification(notification);
        }

        ItemStore store = com.brarinix.zoemob.api.notifications.ItemStoreFactory.create(context);
        assertEquals(2, store.countUnviewed("notifHistory", 10));
        store.markViewed("notifHistory", 10);
        assertEquals(0, store.countUnviewed("notifHistory", 10));
        assertEquals(2, store.getItems("notifHistory", 10).size());
        assertEquals(1, store.countMatching("cmdSyncZfCustomer", "a", 500));
    }

    @Test
    public void listsKeepTheirItemsUntilCleared() {
        CustomerStore lists = CustomerStoreFactory.create(context);
        ListItemLoader list = new ListItemLoader();
        list.setForeignId(70);
        list.setTitle("Products");
        long listId = lists.saveCustomer(list);
        ListItem item = new ListItem();
        item.setListId(listId);
        item.setTitle("Soap");
        ListItemStoreFactory.create(context).addItem(item);

        ListItemLoader stored = lists.getCustomer(70L);
        stored.load(context);
        assertEquals(1, stored.getItems().size());
        assertEquals(1, ListItemStoreFactory.create(context).countByList(listId));
        stored.load(context);
        assertTrue(stored.getItems().isEmpty());
    }

    @Test
    public void usageStatisticsWaitToBeSent() throws Exception {
        Record record = new Record();
        record.setStatus("n");
        record.setEvent("MainActivity");
        record.setAction("Opened");
        RecordWriterFactory.create(context).write(record);

        assertEquals("Opened", DaoFactory.getStatisticsDao(context).findByStatus("n").get(0).getAction());
    }
}
