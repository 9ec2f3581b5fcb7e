package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renriro.SignedIn;
import com.renriro.adapters.items.ContactItem;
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
        } finally {
            signedIn.stop();
        }
    }
}
