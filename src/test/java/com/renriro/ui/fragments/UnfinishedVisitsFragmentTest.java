package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.Application;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Visits left open (J17): the drawer's "pending visits". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnfinishedVisitsFragmentTest {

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
    public void aVisitLeftOpenOnAnEarlierDayIsListed() throws Exception {
        for (int daysAgo : new int[] {2, 0}) {
            Visit open = new Visit();
            open.setPStatus("s");
            open.setSyncStatus("a");
            open.setCompanyForeignId(app.companyId());
            open.setStartTime(CommonUtils.currentSeconds() - daysAgo * 86400);
            open.setCheckinTime(CommonUtils.currentSeconds() - daysAgo * 86400);
            open.setCustomCustomer("Open " + daysAgo);
            PlannedVisitStoreFactory.create(app.context).insert(open);
        }
        MainActivity main = app.main();

        main.openScreen(10004L);
        shadowOf(Looper.getMainLooper()).idle();

        View view = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        RecyclerView list = view.findViewById(R.id.rvUnfinishedVisits);
        assertEquals(View.GONE, view.findViewById(R.id.llNoVisits).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
