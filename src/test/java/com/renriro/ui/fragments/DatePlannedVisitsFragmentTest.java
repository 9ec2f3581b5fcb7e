package com.renriro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.Application;
import com.renriro.FakeMap;
import com.renriro.SignedIn;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Planned visits by date (J10): the drawer's calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatePlannedVisitsFragmentTest {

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
    public void theCalendarMovesToAnotherDayAndSyncsIt() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        app.plan(app.customer("Bakery"), CommonUtils.getStartOfDaySeconds(tomorrow) + 36000, "p");
        MainActivity main = app.main();
        main.openScreen(10001L);
        shadowOf(Looper.getMainLooper()).idle();
        View view = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        RecyclerView list = view.findViewById(R.id.rvFuturePlannedVisits);
        assertTrue(SignedIn.await(() -> view.findViewById(R.id.llNoVisits).getVisibility() == View.VISIBLE));

        view.findViewById(R.id.llBtnSelectDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(SignedIn.await(() -> list.getAdapter().getItemCount() == 1));
        SignedIn.layOut(list);
        assertEquals(View.GONE, view.findViewById(R.id.llNoVisits).getVisibility());
        assertEquals("Bakery", ((TextView) list.getChildAt(0).findViewById(R.id.tvVisitCustomerName)).getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheDaysVisitsAreMarkersOnTheMapWithTheirRoute() throws Exception {
        app.standIn.point("zfDirectionsURL");
        long start = CommonUtils.getStartOfDaySeconds(Calendar.getInstance()) + 36000;
        app.plan(app.customer("Bakery"), start, "p");
        app.plan(app.customer("Pharmacy"), start + 3600, "p");
        MainActivity main = app.main();
        main.openScreen(10001L);
        shadowOf(Looper.getMainLooper()).idle();
        DatePlannedVisitsFragment visits = (DatePlannedVisitsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(visits.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);

        List<MarkerOptions> markers = new ArrayList<>();
        visits.onMapReady(FakeMap.of(markers));
        assertTrue(SignedIn.await(() -> markers.size() == 2));
        assertTrue(SignedIn.await(() -> app.standIn.state("requests").toString().contains("zfDirections")));
    }
}
