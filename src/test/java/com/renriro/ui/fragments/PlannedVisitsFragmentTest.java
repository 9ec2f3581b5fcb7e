package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.Application;
import com.renriro.MainScreen;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.VisitServiceActivity;
import com.zlifecare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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

    @Test
    public void aFinishedVisitWhoseDetailsAreFetchedFirstOpensThemOnce() throws Exception {
        long customer = signedIn.customer("Bakery");
        int ten = CommonUtils.getStartOfDaySeconds(Calendar.getInstance()) + 36000;
        long done = VisitsHistoryTest.finished(signedIn, customer, ten, signedIn.plan(customer, ten, "f"));

        View view = todaysVisits();
        MainActivity main = (MainActivity) androidx.fragment.app.FragmentManager.findFragment(view).getActivity();
        RecyclerView list = view.findViewById(R.id.rvPlannedVisits);
        assertTrue(SignedIn.await(() -> list.getAdapter().getItemCount() == 1));
        SignedIn.layOut(list);
        assertNull(CompanyStoreFactory.create(signedIn.context).getById(done));
        list.getChildAt(0).findViewById(R.id.btnVisitFinished).performClick();

        assertTrue(SignedIn.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        assertEquals(VisitServiceActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // a later fetch of finished visits opens nothing more
        Fetched fetched = new Fetched();
        EventBus.getDefault().register(fetched);
        CompanyStoreFactory.create(signedIn.context).syncRange(ten - 86400, ten + 86400);
        assertTrue(SignedIn.await(() -> fetched.done));
        EventBus.getDefault().unregister(fetched);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    public static final class Fetched {
        volatile boolean done;

        @Subscribe
        public void on(CountHolder holder) {
            done = true;
        }
    }
}
