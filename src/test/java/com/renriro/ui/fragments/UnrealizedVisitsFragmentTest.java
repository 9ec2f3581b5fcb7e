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
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Visits not realized: the drawer's 10009. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnrealizedVisitsFragmentTest {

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
    public void todaysUndonePlansAreListedAndARowOpensItsVisit() throws Exception {
        long customer = app.customer("Bakery");
        app.plan(customer, CommonUtils.currentSeconds() - 7200, "p");
        app.plan(customer, CommonUtils.currentSeconds() - 3600, "p");
        MainActivity main = app.main();
        PlannedVisitStore visits = PlannedVisitStoreFactory.create(app.context);
        visits.syncAll();
        assertTrue(SignedIn.await(() -> visits.getToday() != null && visits.getToday().size() == 2));

        main.openScreen(10009L);
        shadowOf(Looper.getMainLooper()).idle();

        View view = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        RecyclerView list = view.findViewById(R.id.rvUnrealizedVisits);
        assertEquals(View.GONE, view.findViewById(R.id.llNoVisits).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        SignedIn.layOut(list);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PatientMainFragment);
    }
}
