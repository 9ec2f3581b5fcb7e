package com.renriro.ui.fragments.visit.cancel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.renriro.FromStart;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.ScheduleVisit;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Cancelling a visit and its cancel report (J15), opened as the visit rows open them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CancelFragmentTest {

    private SignedIn app;
    private PlannedVisitStore visits;
    private MainActivity main;
    private long row;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn(",\"config\":{\"allowPlannedVisitsUpdatesFromAppUser\":\"1\"},"
                + "\"visitCancelReasons\":[{\"reason\":\"Shop closed\"}]");
        CustomerInfo customer = new CustomerInfo();
        customer.setForeignId(3001);
        customer.setAccountId(app.accountId());
        customer.setName("Bakery");
        CustomerStoreFactory.create(app.context).add(customer);
        visits = PlannedVisitStoreFactory.create(app.context);
        Visit visit = new Visit();
        visit.setPStatus("p");
        visit.setSyncStatus("a");
        visit.setCompanyForeignId(app.companyId());
        visit.setCustomerForeignId(3001L);
        row = visits.insert(visit);
        main = app.main(null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private View openCancel() {
        Bundle args = new Bundle();
        args.putLong("visitId", row);
        CancelFragment cancel = new CancelFragment();
        cancel.readVisitId(args);
        main.showFragment(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        return cancel.getView();
    }

    @Test
    public void visitIsCancelledWithAReasonFromTheList() throws Exception {
        View root = openCancel();
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        root.findViewById(R.id.llCancelButton).performClick();

        Visit cancelled = visits.getById(row);
        assertEquals("c", cancelled.getPStatus());
        assertEquals("e", cancelled.getSyncStatus());
        assertEquals(app.company.getJSONArray("visitCancelReasons").getJSONObject(0).getLong("zfVisitCancelReasonId"),
                cancelled.getVisitCancelReasonId());
    }

    @Test
    public void emptyCustomReasonIsRefused() throws Exception {
        View root = openCancel();
        Spinner reasons = FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class);
        reasons.setSelection(reasons.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(R.id.llCancelButton).performClick();

        assertEquals(main.getString(R.string.visit_cancel_error), ShadowToast.getTextOfLatestToast());
        assertEquals("p", visits.getById(row).getPStatus());
    }

    @Test
    public void cancelReportOffersRescheduling() throws Exception {
        Visit visit = visits.getById(row);
        visit.setPStatus("c");
        visit.setCustomVisitCancelReason("Rain");
        visits.insert(visit);
        Bundle args = new Bundle();
        args.putLong("plannedVisitId", row);
        args.putLong("accomplishedId", -1);
        args.putLong("id", row);
        CancelReportFragment report = new CancelReportFragment();
        report.loadArguments(args);
        main.showFragment(report);
        shadowOf(Looper.getMainLooper()).idle();

        View reschedule = report.getView().findViewById(R.id.btnRescheduleVisit);
        assertEquals(View.VISIBLE, reschedule.getVisibility());
        reschedule.performClick();
        Intent schedule = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScheduleVisit.class.getName(), schedule.getComponent().getClassName());
        assertTrue(schedule.getLongExtra("customerId", -1) > 0);
    }

    @Test
    public void cancelReportReloadedForAVisitWithoutCustomerHidesRescheduling() throws Exception {
        Visit visit = visits.getById(row);
        visit.setPStatus("c");
        visits.insert(visit);
        Visit other = new Visit();
        other.setPStatus("c");
        other.setSyncStatus("a");
        other.setCompanyForeignId(app.companyId());
        long otherRow = visits.insert(other);
        Bundle args = new Bundle();
        args.putLong("id", row);
        CancelReportFragment report = new CancelReportFragment();
        report.loadArguments(args);
        main.showFragment(report);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, report.getView().findViewById(R.id.btnRescheduleVisit).getVisibility());

        args.putLong("id", otherRow);
        report.loadArguments(args);
        main.getSupportFragmentManager().beginTransaction().hide(report).commitNow();
        main.getSupportFragmentManager().beginTransaction().show(report).commitNow();

        assertEquals(View.GONE, report.getView().findViewById(R.id.btnRescheduleVisit).getVisibility());
    }
}
