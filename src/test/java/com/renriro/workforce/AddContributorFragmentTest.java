package com.renriro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brarinix.zoemob.api.sync.StandInFixture;
import com.hbb20.CountryCodePicker;
import com.renriro.FromStart;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.FabOptionsDialog;
import com.renriro.ui.fragments.AddContributorFragment;
import com.zlifecare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inviting a colleague (the main screen's FAB, "add field staff", workforce only): a valid phone number is confirmed and sent to the server,
 * an invalid one is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class AddContributorFragmentTest {

    private FromStart start;
    private Fragment invite;
    private View view;

    @Before
    public void setUp() throws Exception {
        start = new FromStart().company(StartTest.PHONE, ",\"zfServiceId\":3", ",\"config\":{\"allowColleaguesInvitations\":\"1\"}");
        MainActivity main = start.home(StartTest.PHONE);
        main.getCurrentFragment().getView().findViewById(R.id.fabOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FabOptionsDialog options = (FabOptionsDialog) main.getSupportFragmentManager().findFragmentByTag("mainOptionsDialog");
        options.getDialog().findViewById(R.id.flAddFieldStaff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        invite = main.getCurrentFragment();
        assertTrue(invite instanceof AddContributorFragment);
        view = invite.getView();
    }

    @After
    public void tearDown() {
        start.stop();
    }

    private void fill(String phone) {
        ((EditText) view.findViewById(R.id.etContactName)).setText("Rui");
        ((CountryCodePicker) view.findViewById(R.id.ccpCountryCode)).setCountryForNameCode("PT");
        ((EditText) view.findViewById(R.id.etContactPhone)).setText(phone);
        ((CheckBox) view.findViewById(R.id.cbReadTerms)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.btnSendInvite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInviteToAValidPhoneReachesTheServer() throws Exception {
        fill("912345678");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(StandInFixture.await(() -> start.standIn.state("invites").length() == 1));
        JSONObject invite = start.standIn.state("invites").getJSONObject(0);
        assertEquals("+351912345678", invite.getString("phoneNumber"));
        assertEquals("Rui", invite.getString("name"));
    }

    @Test
    public void anInvalidPhoneIsRefused() throws Exception {
        fill("12");

        assertEquals(start.app.getString(R.string.contact_phone_correct), ShadowToast.getTextOfLatestToast());
        assertEquals(0, start.standIn.state("invites").length());
    }

    @Test
    public void aPickedContactTheContactsDoNotAnswerLeavesTheForm() throws Exception {
        // as the main screen hands the contact pick's result on; no contacts provider answers here
        invite.onActivityResult(9478, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));

        assertEquals("", ((EditText) view.findViewById(R.id.etContactName)).getText().toString());
    }
}
