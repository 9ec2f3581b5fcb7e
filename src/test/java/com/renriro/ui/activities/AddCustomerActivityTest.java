package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;

import com.renriro.SignedIn;
import com.renriro.adapters.items.ContactFormItem;
import com.renriro.adapters.items.ContactItem;
import com.brarinix.zoemob.api.contact.ContactStore;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.zlifecare.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

/**
 * A new customer, added as the customer picker's add button opens the form: its contact list
 * comes back from the contacts screen, the save keeps it for the push, and the push reaches the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class AddCustomerActivityTest {

    @Test
    public void aNewCustomerWithAContactIsSavedAndPushed() throws Exception {
        SignedIn signedIn = new SignedIn("");
        try {
            CustomersSelectActivity.appUserId = signedIn.accountId();
            AddCustomerActivity form = Robolectric.buildActivity(AddCustomerActivity.class,
                    new Intent(signedIn.context, AddCustomerActivity.class)).setup().get();
            ((EditText) form.findViewById(R.id.etCustomerName)).setText("Pharmacy");
            ((EditText) form.findViewById(R.id.etCustomerCity)).setText("Recife");

            form.findViewById(R.id.tvAddContact).performClick();
            Intent opened = shadowOf(form).getNextStartedActivity();
            assertEquals(AddContactListActivity.class.getName(), opened.getComponent().getClassName());
            ActivityController<AddContactListActivity> listController = Robolectric.buildActivity(AddContactListActivity.class, opened).setup();
            AddContactListActivity list = listController.get();
            list.findViewById(R.id.fabAddContact).performClick();
            ContactItem contact = new ContactItem();
            contact.setName("Rui");
            contact.putFormItem(null, new ContactFormItem("Phone", "555", true));
            shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), 9, new Intent().putExtra("contactSaved", contact));
            list.finish();
            ArrayList<ContactItem> returned = shadowOf(list).getResultIntent().getParcelableArrayListExtra("contacts");
            assertEquals("Rui", returned.get(0).getName());
            shadowOf(form).receiveResult(opened, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

            shadowOf(form).clickMenuItem(1);
            assertTrue(form.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            assertTrue(SignedIn.await(() -> signedIn.standIn.state("customers").length() > 0));
            JSONObject pushed = signedIn.standIn.state("customers").getJSONObject(0);
            assertEquals("Pharmacy", pushed.getString("name"));
            assertEquals("Recife", pushed.getString("addrCity"));
            JSONObject pushedContact = pushed.getJSONArray("contacts").getJSONObject(0);
            assertEquals("Rui", pushedContact.getString("name"));
            assertEquals("555", pushedContact.getJSONArray("methods").getJSONObject(0).getString("value"));
            long serverId = pushed.getLong("zfCustomerId");
            ContactStore contacts = ContactStoreFactory.create(signedIn.context);
            assertTrue(SignedIn.await(() -> contacts.listByCustomer(serverId).size() == 1));
            assertEquals("555", contacts.listByCustomer(serverId).get(0).loadContactMethods(signedIn.context).get(0).getValue());
            assertTrue(SignedIn.await(() -> CustomerStoreFactory.create(signedIn.context).listByStatus("n", true).isEmpty()));
            assertEquals(1, DatabaseUtils.queryNumEntries(signedIn.context.openOrCreateDatabase("zoeforce", 0, null), "contacts"));
        } finally {
            signedIn.stop();
        }
    }
}
