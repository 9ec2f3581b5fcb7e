package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.CodeHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Customers pushed and pulled through CustomerStore (CustomerSyncTask, its listeners and runnables,
 * CustomerDeserializer).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSyncTest {

    private StandIn standIn;
    private CustomerStore customers;
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfCustomerPagURL", "zfCustomerPag").withAccount();
        customers = CustomerStoreFactory.create(standIn.context);
        handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        final PanelAccess user = new PanelAccess();
        user.setAppUserId(StandIn.USER);
        user.setAccountId(StandIn.ACCOUNT);
        user.setCustomerId(StandIn.DEVICE);
        user.setStatus("a");
        AppUserStoreFactory.create(standIn.context).save(user);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void newCustomer(final String code, final String name) {
        final CustomerInfo customer = new CustomerInfo();
        customer.setForeignCode(code);
        customer.setName(name);
        customer.setStatus("n");
        customer.setForeignId(-1L);
        customer.setAccountId(StandIn.ACCOUNT);
        customer.setAddressCity("Porto");
        customers.add(customer);
    }

    @Test
    public void newCustomersArePushedAndComeBackSynced() throws Exception {
        newCustomer("001", "Bakery");
        newCustomer("002", "Florist");

        customers.syncAll();

        assertTrue(StandIn.waitFor(() -> customers.listByStatus("n", true).isEmpty()));
        final JSONArray onServer = standIn.state("customers");
        assertEquals(2, onServer.length());
        assertEquals("001", onServer.getJSONObject(0).getString("foreignId"));
        assertEquals("Porto", onServer.getJSONObject(1).getString("addrCity"));
        final CustomerInfo bakery = customers.getByForeignId(onServer.getJSONObject(0).getLong("zfCustomerId"));
        assertEquals("Bakery", bakery.getName());
        assertEquals("a", bakery.getStatus());
        assertEquals("001", bakery.getForeignCode());
    }

    @Test
    public void serverCustomersArePulledPageByPage() throws Exception {
        final StringBuilder seed = new StringBuilder("[");
        for (int i = 0; i < 150; i++) {
            seed.append(i == 0 ? "" : ",").append("{\"accountId\":" + StandIn.ACCOUNT + ",\"name\":\"Shop " + i + "\",\"foreignId\":\" C" + i + " \","
                    + "\"categories\":[\"vip\"],\"zfCustomerType\":{\"type\":\"Retail\"},\"lat\":-23.5}");
        }
        standIn.seed("customers", seed.append("]").toString());

        customers.syncAllCustomers(StandIn.ACCOUNT, StandIn.USER, handler);

        assertTrue(StandIn.waitFor(() -> messages.contains(49)));
        final List<CustomerInfo> pulled = customers.listByAccountAndStatus(StandIn.ACCOUNT, "a", false);
        assertEquals(150, pulled.size());
        final CustomerInfo first = customers.getByForeignId(3001);
        assertEquals("Shop 0", first.getName());
        assertEquals("C0", first.getForeignCode());
        assertEquals("Retail", first.getExternalKey());
        assertEquals("[\"vip\"]", first.getCategories());
        assertEquals("-23.5", first.getLocationLatitude());
    }

    @Test
    public void oneCustomerIsPulledWithItsContacts() throws Exception {
        standIn.seed("customers", "{\"zfCustomerId\":3001,\"accountId\":" + StandIn.ACCOUNT + ",\"name\":\"Bakery\","
                + "\"contacts\":[{\"name\":\"Rui\",\"methods\":[{\"type\":\"phone\",\"value\":\"555\"}]}]}");

        customers.syncByForeignId(StandIn.ACCOUNT, 3001, handler);

        assertTrue(StandIn.waitFor(() -> messages.contains(49)));
        assertEquals("a", customers.getByForeignId(3001).getStatus());
        assertEquals(1, ContactStoreFactory.create(standIn.context).listByCustomer(3001).size());
    }

    @Test
    public void refusedPullIsReported() throws Exception {
        customers.syncAllCustomers(StandIn.ACCOUNT, 1999, handler);

        assertTrue(StandIn.waitFor(() -> messages.contains(51)));
    }

    @Test
    public void unreachableServerOnPushIsReported() throws Exception {
        newCustomer("001", "Bakery");
        standIn.put("zfCustomerPagURL", "http://127.0.0.1:1/zfCustomerPag");

        customers.syncAll();

        assertNotNull(standIn.event(CodeHolder.class, c -> c.getIndex() == 51));
        assertEquals(1, customers.listByStatus("n", true).size());
    }
}
