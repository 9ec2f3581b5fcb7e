package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.engine.SyncDispatcher;

import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.MainScreen;
import com.renriro.SignedIn;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The developer tools (long press on Home): wiping the customers asks the main screen to seed the
 * test customer again, which is pushed to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class DebugActivityTest {

    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"", "zfCustomerPagURL");
        SignedIn.reading(main.context, 41.15, -8.61, 1700000000);
    }

    @After
    public void tearDown() {
        main.stop();
    }

    @Test
    public void wipingCustomersSeedsTheTestCustomerAfterTheNextDeviceSync() throws Exception {
        main.start();
        CustomerStore customers = CustomerStoreFactory.create(main.context);
        CustomerInfo old = new CustomerInfo();
        old.setName("Old");
        old.setStatus("a");
        old.setForeignId(9);
        old.setAccountId(MainScreen.ID);
        customers.add(old);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, new Intent(main.context, DebugActivity.class)).setup().get();

        debug.findViewById(R.id.btnDeleteAllCustomers).performClick();

        assertTrue(customers.listByAccount(MainScreen.ID, true).isEmpty());
        // DeviceSync sends code 3 when it has synced the device.
        SyncDispatcher.sendMessage(3);

        assertTrue(StandInFixture.await(() -> main.standIn.state("customers").length() == 1));
        assertEquals(main.context.getString(R.string.my_test_customer), main.standIn.state("customers").getJSONObject(0).getString("name"));
        assertTrue(StandInFixture.await(() -> "false".equals(SettingsFactory.create(main.context).getValue("createCustomerTest"))));
        assertEquals(1, customers.listByAccount(MainScreen.ID, true).size());
    }
}
