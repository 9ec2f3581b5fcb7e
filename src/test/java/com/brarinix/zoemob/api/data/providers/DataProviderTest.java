package com.brarinix.zoemob.api.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.zoemob.api.db.CustomerDao;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.renriro.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void answersAQueryOnTheCustomersTheDaoFilled() throws Exception {
        CustomerDao dao = DaoFactory.getCustomerDao(context);
        dao.open();
        CustomerInfo customer = new CustomerInfo();
        customer.setForeignId(501);
        customer.setName("Clinic A");
        dao.save(customer);

        Robolectric.setupContentProvider(DataProvider.class, context.getString(com.zlifecare.R.string.zm_api_authority));
        Cursor cursor = context.getContentResolver().query(new CustomersContract(context).getContentUri(),
                CustomersContract.customerColumns, "_customerForeignId = ?", new String[]{"501"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Clinic A", cursor.getString(cursor.getColumnIndex("_name")));
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
