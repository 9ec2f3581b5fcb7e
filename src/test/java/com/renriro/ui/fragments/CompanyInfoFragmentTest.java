package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renriro.MainScreen;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Company info (drawer 10010; the lifecare build shows CompanyInfoFragment): the company, the app
 * user and the company's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CompanyInfoFragmentTest {

    private MainScreen main;

    @After
    public void tearDown() {
        main.stop();
    }

    @Test
    public void showsTheCompanyAndItsContacts() throws Exception {
        main = new MainScreen("\"companyName\":\"Clinic\",\"planners\":[{\"name\":\"Rita\",\"lastName\":\"Dias\","
                + "\"email\":\"rita@clinic.example\",\"phone\":\"+351900\"},{\"name\":\"Bot\",\"email\":\"bot@zw.example\"}]").start();

        Fragment info = main.open(10010L);

        assertTrue(info instanceof CompanyInfoFragment);
        assertEquals("Clinic", ((TextView) info.getView().findViewById(R.id.tvCompanyName)).getText().toString());
        assertEquals("Ana", ((TextView) info.getView().findViewById(R.id.tvSellerName)).getText().toString());
        ViewGroup contacts = info.getView().findViewById(R.id.llCustomerContacts);
        assertEquals(1, contacts.getChildCount());
        String shown = text(contacts);
        assertTrue(shown, shown.contains("Rita Dias") && shown.contains("rita@clinic.example") && shown.contains("+351900"));
    }

    @Test
    public void aContactWithoutAnEmailIsListedByPhone() throws Exception {
        main = new MainScreen("\"companyName\":\"Clinic\",\"planners\":[{\"name\":\"Rita\",\"phone\":\"+351900\"}]").start();

        ViewGroup contacts = main.open(10010L).getView().findViewById(R.id.llCustomerContacts);

        assertEquals(1, contacts.getChildCount());
        assertTrue(text(contacts).contains("+351900"));
    }

    @Test
    public void aLongPressCopiesTheValue() throws Exception {
        main = new MainScreen("\"companyName\":\"Clinic\",\"planners\":[{\"name\":\"Rita\",\"email\":\"rita@clinic.example\"}]").start();
        View email = main.open(10010L).getView().findViewById(R.id.tvContactMethodValue);

        email.performLongClick();

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("rita@clinic.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("rita@clinic.example"));
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }
}
