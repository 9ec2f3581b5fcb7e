package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renriro.adapters.items.ContactItem;
import com.zlifecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A new customer's contact (AddContactActivity, started by the contact list for result 1): an
 * empty name is refused, a named contact comes back under "contactSaved" with result 9.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class AddContactActivityTest {

    @Test
    public void anEmptyNameIsRefusedThenTheNamedContactIsReturned() {
        AddContactActivity form = Robolectric.buildActivity(AddContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)).setup().get();

        form.findViewById(R.id.llSaveContact).performClick();
        assertEquals(form.getString(R.string.verify_contact_name), ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());

        ((EditText) form.findViewById(R.id.etContactName)).setText("Rui");
        ((EditText) form.findViewById(R.id.etContactPosition)).setText("Owner");
        form.findViewById(R.id.llSaveContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(form.isFinishing());
        assertEquals(9, shadowOf(form).getResultCode());
        ContactItem saved = shadowOf(form).getResultIntent().getParcelableExtra("contactSaved");
        assertEquals("Rui", saved.getName());
    }
}
