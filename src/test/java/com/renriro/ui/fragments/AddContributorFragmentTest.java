package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brarinix.zoemob.api.sync.StandInFixture;
import com.hbb20.CountryCodePicker;
import com.renriro.MainScreen;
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
 * Inviting a colleague (drawer 10014): a valid phone number is confirmed and sent to the server,
 * an invalid one is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class AddContributorFragmentTest {

    private MainScreen main;
    private View view;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"", "appUserInviteURL").start();
        Fragment invite = main.open(10014L);
        assertTrue(invite instanceof AddContributorFragment);
        view = invite.getView();
    }

    @After
    public void tearDown() {
        main.stop();
    }

    private void fill(String phone) {
        ((EditText) view.findViewById(R.id.etContactName)).setText("Rui");
        ((CountryCodePicker) view.findViewById(R.id.ccpCountryCode)).setCountryForNameCode("PT");
        ((EditText) view.findViewById(R.id.etContactPhone)).setText(phone);
        ((CheckBox) view.findViewById(R.id.cbReadTerms)).setChecked(true);
        MainScreen.idle();
        view.findViewById(R.id.btnSendInvite).performClick();
        MainScreen.idle();
    }

    @Test
    public void anInviteToAValidPhoneReachesTheServer() throws Exception {
        fill("912345678");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(StandInFixture.await(() -> main.standIn.state("invites").length() == 1));
        JSONObject invite = main.standIn.state("invites").getJSONObject(0);
        assertEquals("+351912345678", invite.getString("phoneNumber"));
        assertEquals("Rui", invite.getString("name"));
    }

    @Test
    public void anInvalidPhoneIsRefused() throws Exception {
        fill("12");

        assertEquals(main.context.getString(R.string.contact_phone_correct), ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.standIn.state("invites").length());
    }
}
