package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.renriro.SignedIn;
import com.zlifecare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Scheduling a visit (J11) as the main screen opens it (request 1090, extra appUserId). */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class ScheduleVisitTest {

    private SignedIn app;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn("");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private ScheduleVisit open(MainActivity main, Long visitId) {
        Intent intent = new Intent(main, ScheduleVisit.class).putExtra("appUserId", main.getCurrentAppUser().getAppUserId());
        if (visitId != null) intent.putExtra("visitId", visitId);
        main.startActivityForResult(intent, 1090);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ScheduleVisit.class, started).setup().get();
    }

    private JSONObject saved(ScheduleVisit screen, String title, int count) throws Exception {
        ((EditText) screen.findViewById(R.id.etVisitTitle)).setText(title);
        screen.findViewById(R.id.btnSaveSchedule).performClick();
        assertTrue(SignedIn.await(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(count, app.standIn.state("plannedVisits").length());
        return app.standIn.state("plannedVisits").getJSONObject(count - 1);
    }

    /** Picks the only customer in the picker the screen opens. */
    private void pickCustomer(ScheduleVisit screen) throws Exception {
        screen.findViewById(R.id.llSelectCustomer).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        CustomersSelectActivity picker = Robolectric.buildActivity(CustomersSelectActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.rvCustomers);
        assertTrue(SignedIn.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        SignedIn.layOut(list);
        list.getChildAt(0).performClick();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVisitScheduledForACustomerReachesTheServerAndIsEdited() throws Exception {
        long customer = app.customer("Bakery");
        MainActivity main = app.main();
        ScheduleVisit screen = open(main, null);
        pickCustomer(screen);

        JSONObject plan = saved(screen, "First visit", 1);
        assertEquals(customer, plan.getLong("zfCustomerId"));
        assertEquals("First visit", plan.getString("title"));
        long planId = plan.getLong("zfPlannedVisitId");
        assertEquals("First visit", PlannedVisitStoreFactory.create(app.context).getCurrent(planId).getVisitTitle());

        JSONObject edited = saved(open(main, planId), "Second visit", 1);
        assertEquals(planId, edited.getLong("zfPlannedVisitId"));
        assertEquals("Second visit", edited.getString("title"));
    }

    @Test
    public void afterSaveTheCalendarOpensOnTheVisitsDay() throws Exception {
        app.customer("Bakery");
        MainActivity main = app.main();
        ScheduleVisit screen = open(main, null);
        pickCustomer(screen);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        screen.findViewById(R.id.tvScheduleDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        saved(screen, "Tomorrow's visit", 1);

        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();

        View view = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        RecyclerView list = view.findViewById(R.id.rvFuturePlannedVisits);
        assertTrue(SignedIn.await(() -> list.getAdapter().getItemCount() == 1));
        SignedIn.layOut(list);
        assertEquals("Bakery", ((TextView) list.getChildAt(0).findViewById(R.id.tvVisitCustomerName)).getText().toString());
    }
}
