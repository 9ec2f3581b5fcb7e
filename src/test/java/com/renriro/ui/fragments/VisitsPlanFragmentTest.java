package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.Application;
import com.renriro.SignedIn;
import com.renriro.adapters.PlannedVisitsAdapter;
import com.renriro.touch.ItemTouchCallback;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Planning the day's order (drawer 10006): rows dragged into a new order, then saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VisitsPlanFragmentTest {

    private SignedIn app;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn("");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theDaysOrderChangedByDraggingIsKept() throws Exception {
        int first = CommonUtils.getStartOfDaySeconds(Calendar.getInstance()) + 80000;
        long bakery = app.plan(app.customer("Bakery"), first, "p");
        long market = app.plan(app.customer("Market"), first + 3600, "p");
        MainActivity main = app.main();
        PlannedVisitStore visits = PlannedVisitStoreFactory.create(app.context);
        assertTrue(SignedIn.await(() -> visits.getCurrent(market) != null));

        main.openScreen(10006L);
        shadowOf(Looper.getMainLooper()).idle();
        View view = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        RecyclerView list = view.findViewById(R.id.rvPlannedVisits);
        SignedIn.layOut(list);
        assertEquals(2, list.getAdapter().getItemCount());

        // The drag as the touch helper reports it: the first row moved onto the second, then let go.
        ItemTouchCallback drag = new ItemTouchCallback((PlannedVisitsAdapter) list.getAdapter());
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        drag.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, dragged);
        view.findViewById(R.id.btnSaveOrder).performClick();

        assertTrue(SignedIn.await(() -> visits.getCurrent(market).getStartTime(false) == first
                && visits.getCurrent(bakery).getStartTime(false) == first + 3600));
        assertEquals(first, app.standIn.state("plannedVisits").getJSONObject(1).getInt("startTime"));
        assertEquals(first + 3600, app.standIn.state("plannedVisits").getJSONObject(0).getInt("startTime"));
    }
}
