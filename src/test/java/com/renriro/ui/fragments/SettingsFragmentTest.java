package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.ui.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen (drawer 20014): clearing the visit history empties the finished visits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class SettingsFragmentTest {

    @Test
    public void clearingTheVisitHistoryEmptiesIt() throws Exception {
        TestDatabase.reset();
        Context context = RuntimeEnvironment.getApplication();
        CompanyStore visits = CompanyStoreFactory.create(context);
        for (int i = 1; i <= 2; i++) {
            CustomerVisitInfo visit = new CustomerVisitInfo();
            visit.setCustomerId(3001);
            visit.setAccomplishedVisitId(i);
            visit.setVisitFlags(1);
            visits.insert(visit);
        }
        assertEquals(2, visits.findByCustomer(3001).size());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);

        settings.findPreference("clean_visits_history").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(StandInFixture.await(() -> visits.findByCustomer(3001).isEmpty()));
    }
}
