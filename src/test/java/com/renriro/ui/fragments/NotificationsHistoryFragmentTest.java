package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.notifications.ItemStoreFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.renriro.MainScreen;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The notification history (drawer 10012): a customer update received from the server is listed,
 * marked viewed, and its update button fetches the customer the phone does not hold yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class NotificationsHistoryFragmentTest {

    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"", "zfCustomerPagURL", "deviceCommunicationsURL");
        main.standIn.seed("customers", "{\"zfCustomerId\":3001,\"accountId\":" + MainScreen.ID + ",\"name\":\"Bakery\"}");
        main.standIn.seed("communications", "{\"eventType\":\"cmdSyncZfCustomer\",\"foreignId\":\"3001\",\"where\":\"notifHistory\","
                + "\"companyForeignId\":" + MainScreen.ID + ",\"timestamp\":1700000000,\"jsonData\":{\"title\":\"Bakery changed\","
                + "\"msg\":\"New address\",\"zfCustomerId\":\"3001\",\"zfAppUserId\":\"" + MainScreen.ID + "\"}}");
        SyncFactory.getConfigSync(main.context).sync();
        assertTrue(StandInFixture.await(() -> ItemStoreFactory.create(main.context).countUnviewed("notifHistory", MainScreen.ID) == 1));
        main.start();
    }

    @After
    public void tearDown() {
        main.stop();
    }

    @Test
    public void aCustomerUpdateIsListedMarkedViewedAndItsCustomerFetched() throws Exception {
        main.open(10012L);
        RecyclerView history = main.activity.findViewById(R.id.rvHistory);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(0, ItemStoreFactory.create(main.context).countUnviewed("notifHistory", MainScreen.ID));
        history.measure(0, 0);
        history.layout(0, 0, 480, 800);
        assertEquals("Bakery changed", ((TextView) history.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        CustomerStore customers = CustomerStoreFactory.create(main.context);
        assertNull(customers.getByForeignId(3001));

        history.getChildAt(0).findViewById(R.id.btnUpdate).performClick();

        assertTrue(StandInFixture.await(() -> customers.getByForeignId(3001) != null));
        assertEquals("Bakery", customers.getByForeignId(3001).getName());
    }
}
