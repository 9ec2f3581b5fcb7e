package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.Application;
import com.renriro.MainScreen;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** Today's visits: MainFragment's page 1, reached through the drawer's "today's visits". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlannedVisitsFragmentTest {

    private SignedIn signedIn;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn("");
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    private View todaysVisits() throws Exception {
        MainActivity main = signedIn.main();
        main.openScreen(10015L);
        shadowOf(Looper.getMainLooper()).idle();
        return MainScreen.child(main, PlannedVisitsFragment.class).getView();
    }

    @Test
    public void todaysVisitsAreFetchedAndShownInTheirStates() throws Exception {
        long customer = signedIn.customer("Bakery");
        int ten = CommonUtils.getStartOfDaySeconds(Calendar.getInstance()) + 36000;
        signedIn.plan(customer, ten, "p");
        signedIn.plan(customer, ten + 7200, "f");

        View view = todaysVisits();
        RecyclerView list = view.findViewById(R.id.rvPlannedVisits);

        assertTrue(SignedIn.await(() -> list.getAdapter().getItemCount() == 2));
        SignedIn.layOut(list);
        assertEquals(View.GONE, view.findViewById(R.id.llNoVisits).getVisibility());
        TextView name = list.getChildAt(0).findViewById(R.id.tvVisitCustomerName);
        assertEquals("Bakery", name.getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btnCheckIn).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btnVisitFinished).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btnCheckIn).getVisibility());
    }

    @Test
    public void anEmptyDayShowsTheEmptyState() throws Exception {
        View view = todaysVisits();

        assertTrue(SignedIn.await(() -> view.findViewById(R.id.llNoVisits).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view.findViewById(R.id.rvPlannedVisits).getVisibility());
    }
}
