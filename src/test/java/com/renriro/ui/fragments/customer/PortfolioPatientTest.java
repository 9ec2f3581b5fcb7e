package com.renriro.ui.fragments.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.MainScreen;
import com.renriro.ui.fragments.patient.PatientInfoFragment;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A customer's screen opened from the portfolio: the lifecare build (package com.zlifecare) shows
 * it as PatientMainFragment and its tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class PortfolioPatientTest {

    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"", "zfCustomerPagURL");
        main.standIn.seed("customers", "{\"zfCustomerId\":3001,\"accountId\":" + MainScreen.ID + ",\"name\":\"Bakery\","
                + "\"addrCity\":\"Porto\",\"lat\":41.15,\"lon\":-8.61,\"contacts\":[{\"name\":\"Rui\",\"methods\":[{\"type\":\"phone\",\"value\":\"555\"}]}]}");
    }

    @After
    public void tearDown() {
        main.stop();
    }

    /** Opens the portfolio and taps its one patient row. */
    private void openThePatientRow() throws Exception {
        main.start().open(10005L);
        RecyclerView list = main.activity.findViewById(R.id.rvPortfolio);
        assertTrue(StandInFixture.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        MainScreen.idle();
    }

    /** The lifecare build (package com.zlifecare) opens a portfolio row as a patient. */
    @Test
    public void aPortfolioRowOpensThePatientOnItsTabsWithItsContacts() throws Exception {
        openThePatientRow();

        Fragment patient = main.activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(patient instanceof PatientMainFragment);
        ViewPager pager = patient.getView().findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() >= 2);
        android.view.View info = main.child(PatientInfoFragment.class).getView();
        String shown = dump(info);
        assertTrue(shown, shown.contains("Bakery") && shown.contains("Porto"));
        String contacts = dump(info.findViewById(R.id.llCustomerContacts));
        assertTrue(contacts, contacts.contains("Rui") && contacts.contains("555"));
    }

    /** The patient's directions icon offers the installed navigation app, routed to the patient's coordinates. */
    @Test
    public void directionsRouteToThePatient() throws Exception {
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        shadowOf(main.context.getPackageManager()).installPackage(waze);
        openThePatientRow();

        Fragment info = main.child(PatientInfoFragment.class);
        info.getView().findViewById(R.id.ivGpsDirections).performClick();
        MainScreen.idle();
        DialogFragment apps = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("GpsAppDialog");
        apps.getDialog().findViewById(R.id.rlWaze).performClick();
        assertEquals("geo:41.15,-8.61", shadowOf(main.activity).getNextStartedActivity().getDataString());
    }

    /** A planned visit whose patient is not stored locally still opens on its tabs, and its directions icon does nothing. */
    @Test
    public void aPlannedVisitWhosePatientIsNotStoredOpensItsTabs() throws Exception {
        main.start();
        Visit visit = new Visit();
        visit.setPStatus("p");
        visit.setCustomerForeignId(9999);
        visit.setCustomCustomer("Walk-in");
        Bundle args = new Bundle();
        args.putLong("plannedVisitId", PlannedVisitStoreFactory.create(main.context).insert(visit));
        PatientMainFragment.readArguments(args);
        main.activity.showFragment(new PatientMainFragment());
        MainScreen.idle();

        Fragment patient = main.activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        ViewPager pager = patient.getView().findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() >= 2);

        Fragment info = main.child(PatientInfoFragment.class);
        info.getView().findViewById(R.id.ivGpsDirections).performClick();
        MainScreen.idle();
        assertNull(info.getChildFragmentManager().findFragmentByTag("GpsAppDialog"));
    }

    private static String dump(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }
}
