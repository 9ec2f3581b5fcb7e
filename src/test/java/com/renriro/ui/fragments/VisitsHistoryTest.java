package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.SignedIn;
import com.renriro.adapters.visits.VisitViewHolder;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The visit history (J18): opened from the drawer, filled from the stand-in by its sync button,
 * filtered by a date range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class VisitsHistoryTest {

    private SignedIn app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    /** A finished visit of the signed-in user on the server, started at start (epoch seconds), of the plan (-1: none). */
    public static long finished(SignedIn app, long customerId, int start, long planId) throws Exception {
        return app.standIn.seed("accomplishedVisits", new JSONObject().put("accountId", app.accountId()).put("zfPlannedVisitId", planId)
                .put("zfCompanyId", app.companyId()).put("zfAppUserId", app.appUserId).put("zfCustomerId", customerId)
                .put("status", "f").put("startTime", start).put("finishTime", start + 1800).put("customVisitResult", "Sold")
                .toString()).getJSONObject(0).getLong("zfAccomplishedVisitId");
    }

    /** The history screen as the drawer opens it, with the visits fetched by its sync button. */
    public static VisitsHistory openAndSync(SignedIn app) throws Exception {
        MainActivity main = app.main();
        main.openScreen(10003L);
        shadowOf(Looper.getMainLooper()).idle();
        VisitsHistory history = (VisitsHistory) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refreshDates).getActionView().performClick();
        assertTrue(SignedIn.await(() -> list(history).getAdapter().getItemCount() > 0));
        return history;
    }

    public static RecyclerView list(VisitsHistory history) {
        return history.getView().findViewById(R.id.rvVisits);
    }

    @Test
    public void finishedVisitsArePagedInAndFilteredByDate() throws Exception {
        app = new SignedIn(",\"visitResults\":[{\"zfVisitResultId\":201,\"result\":\"Sold\"}]");
        long customer = app.customer("Bakery");
        int now = CommonUtils.currentSeconds();
        for (int i = 0; i < 25; i++) {
            finished(app, customer, now - 86400 * (40 + i), -1);
        }
        finished(app, customer, now - 86400 * 5, -1);

        VisitsHistory history = openAndSync(app);
        // The first page, then the row that loads more.
        SignedIn.layOut(list(history));
        assertEquals(21, list(history).getAdapter().getItemCount());
        assertEquals("Bakery", ((android.widget.TextView) list(history).getChildAt(0).findViewById(R.id.tvVisitCustomerName)).getText().toString());

        history.dateFilterListener.onDateRangeSelected(false, now - 86400 * 10, now);
        assertEquals(1, list(history).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.cvFilterDetails).getVisibility());
    }

    @Test
    public void loadMoreListsEachFinishedVisitOnce() throws Exception {
        app = new SignedIn("");
        long customer = app.customer("Bakery");
        int now = CommonUtils.currentSeconds();
        // Seeded newest first: the server's ids do not follow the start times.
        for (int i = 1; i <= 23; i++) {
            finished(app, customer, now - 86400 * i, -1);
        }
        VisitsHistory history = openAndSync(app);
        for (int tap = 0; tap < 2; tap++) {
            list(history).scrollToPosition(list(history).getAdapter().getItemCount() - 1);
            SignedIn.layOut(list(history));
            list(history).findViewHolderForAdapterPosition(list(history).getAdapter().getItemCount() - 1).itemView.findViewById(R.id.tvLoadMore).performClick();
            assertTrue(SignedIn.await(() -> !VisitViewHolder.taskInProgress));
            // The 23 visits once each, then the load-more row; a second tap finds no more.
            assertEquals(24, list(history).getAdapter().getItemCount());
        }
    }
}
