package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.brarinix.zoemob.api.db.ListItem;
import com.brarinix.zoemob.api.db.ListItemLoader;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.lists.CustomerStore;
import com.brarinix.zoemob.api.lists.CustomerStoreFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An option list and its items fetched through the lists store (ListSync).
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncTest {

    private StandIn standIn;
    private CustomerStore lists;
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfListsURL", "zfLists").withAccount();
        lists = CustomerStoreFactory.create(standIn.context);
        handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void listAndItemsAreStored() throws Exception {
        standIn.seed("lists", "{\"zfListId\":801,\"accountId\":" + StandIn.ACCOUNT + ",\"title\":\"Sizes\",\"description\":\"Pack sizes\","
                + "\"items\":[{\"code\":\"S\",\"title\":\"Small\",\"value\":\"1.5\"},{\"code\":\"L\",\"title\":\"Large\",\"value\":\"3\"}]}");

        lists.syncCustomer(801L, handler);

        assertTrue(StandIn.waitFor(() -> messages.contains(58)));
        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 58));
        final ListItemLoader list = lists.getCustomer(801L);
        assertEquals("Sizes", list.getTitle());
        assertEquals(StandIn.ACCOUNT, list.getListId());
        list.load(standIn.context);
        final List<ListItem> items = list.getItems();
        assertEquals(2, items.size());
        assertEquals(1.5f, items.get(0).getValue(), 0.001f);
        assertEquals(801, items.get(0).getOtherId());
    }

    @Test
    public void unknownListIsReported() throws Exception {
        lists.syncCustomer(899L, handler);

        assertTrue(StandIn.waitFor(() -> messages.contains(59)));
        assertNull(lists.getCustomer(899L));
    }

    @Test
    public void unreachableServerIsReportedAndHoldsTheNextFetchOff() throws Exception {
        standIn.put("zfListsURL", "http://127.0.0.1:1/zfLists");
        lists.syncCustomer(801L, handler);
        assertTrue(StandIn.waitFor(() -> messages.contains(57)));

        standIn.put("zfListsURL", standIn.server.url("zfLists"));
        lists.syncCustomer(801L, handler);
        StandIn.settle();
        assertEquals(0, standIn.state("requests").length());
        assertTrue(StandIn.waitFor(() -> messages.contains(59)));
    }
}
