package com.renriro.ui.fragments.visit.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The report of a finished visit (J14), opened as the visit rows open it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CheckoutReportFragmentTest {

    private SignedIn app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void reportShowsTimesResultAndDuration() throws Exception {
        app = new SignedIn(",\"visitResults\":[{\"zfVisitResultId\":201,\"result\":\"Sold\"}]");
        Visit visit = new Visit();
        visit.setPStatus("f");
        visit.setSyncStatus("a");
        visit.setCompanyForeignId(app.companyId());
        visit.setCheckinTime(1700000000);
        visit.setCheckoutTime(1700003725);
        visit.setVisitResult(ItemStoreFactory.create(app.context).listAll().get(0));
        long row = PlannedVisitStoreFactory.create(app.context).insert(visit);
        MainActivity main = app.main(null);

        Bundle args = new Bundle();
        args.putLong("plannedVisitId", row);
        args.putLong("accomplishedId", -1);
        args.putLong("id", row);
        CheckoutReportFragment report = new CheckoutReportFragment();
        report.loadArguments(args);
        main.showFragment(report);
        shadowOf(Looper.getMainLooper()).idle();

        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(main);
        assertTrue(text(report, R.id.tvStartVisitDate).contains(time.format(new Date(CommonUtils.secondsToMillis(1700000000)))));
        assertTrue(text(report, R.id.tvEndVisitDate).contains(time.format(new Date(CommonUtils.secondsToMillis(1700003725)))));
        assertEquals("Sold", text(report, R.id.tvVisitResult));
        assertEquals("01:02:05", text(report, R.id.tvVisitTimeCheckout));
    }

    private static String text(CheckoutReportFragment report, int id) {
        return ((TextView) report.getView().findViewById(id)).getText().toString();
    }
}
