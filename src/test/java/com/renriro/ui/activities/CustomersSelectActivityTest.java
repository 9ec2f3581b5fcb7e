package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.zlifecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The customer picker, started as the manual check-in starts it: a search narrows the list and
 * the tapped customer is returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CustomersSelectActivityTest {

    /** Opens the picker over the customers "Bakery" and "Florist" of account 501. */
    private static CustomersSelectActivity openWithTwoCustomers() throws Exception {
        TestDatabase.reset();
        for (String name : new String[]{"Bakery", "Florist"}) {
            CustomerInfo customer = new CustomerInfo();
            customer.setName(name);
            customer.setStatus("a");
            customer.setForeignId(name.length());
            customer.setAccountId(501);
            CustomerStoreFactory.create(RuntimeEnvironment.getApplication()).add(customer);
        }
        CustomersSelectActivity.appUserId = 501;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomersSelectActivity.class).putExtra("zfAppUserId", 1001L);
        CustomersSelectActivity picker = Robolectric.buildActivity(CustomersSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void aSearchNarrowsTheListAndThePickedCustomerIsReturned() throws Exception {
        CustomersSelectActivity picker = openWithTwoCustomers();
        RecyclerView list = picker.findViewById(R.id.rvCustomers);
        assertEquals(2, list.getAdapter().getItemCount());

        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("flor", false);
        assertTrue(StandInFixture.await(() -> list.getAdapter().getItemCount() == 1));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Florist", CustomersSelectActivity.selectedCustomer.getName());
    }

    @Test
    public void clearingTheSearchShowsEveryCustomerAgain() throws Exception {
        CustomersSelectActivity picker = openWithTwoCustomers();
        RecyclerView list = picker.findViewById(R.id.rvCustomers);
        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("flor", false);
        assertTrue(StandInFixture.await(() -> list.getAdapter().getItemCount() == 1));
        search.setQuery("", false);
        assertTrue(StandInFixture.await(() -> list.getAdapter().getItemCount() == 2));
    }
}
