package com.renriro.ui.fragments.visit.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.visit.VisitStoreFactory;
import com.renriro.FromStart;
import com.renriro.SignedIn;
import com.renriro.ui.activities.AddNoteActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.IncompleteRegisterFragment;
import com.zlifecare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * Check-out of a started visit (J14): opened from the check-out notification of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class CheckoutFragmentTest {

    private SignedIn app;
    private PlannedVisitStore visits;
    private long row;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn(",\"config\":{\"showTagsField\":\"1\"},"
                + "\"visitResults\":[{\"zfVisitResultId\":201,\"result\":\"Sold\"}]");
        visits = PlannedVisitStoreFactory.create(app.context);
        JSONObject started = app.standIn.seed("accomplishedVisits", "{\"accountId\":" + app.accountId()
                + ",\"status\":\"s\",\"startTime\":1700000000}").getJSONObject(0);
        Visit visit = new Visit();
        visit.setPStatus("s");
        visit.setSyncStatus("a");
        visit.setCompanyForeignId(app.companyId());
        visit.setAccomplishedId(started.getLong("zfAccomplishedVisitId"));
        visit.setCheckinTime(1700000000);
        visit.setCustomerForeignId(3001L);
        row = visits.insert(visit);
        // The device's latest location reading, as the location engine keeps it.
        SignedIn.reading(app.context, -23.6, -46.7, CommonUtils.currentSeconds());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private CheckoutFragment open() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("notificationType", 2);
        MainActivity main = app.main(new Intent().putExtras(extras));
        return (CheckoutFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void startedVisitIsCheckedOutWithResultTagsAndNote() throws Exception {
        CheckoutFragment screen = open();
        View root = screen.getView();
        MainActivity main = (MainActivity) screen.getActivity();

        FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        ((EditText) root.findViewById(R.id.tetTags)).setText("fresh,late,");
        root.findViewById(R.id.rlAddNote).performClick();
        Intent noteIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddNoteActivity note = Robolectric.buildActivity(AddNoteActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.etComment)).setText("Left samples");
        note.findViewById(R.id.llSaveNoteButton).performClick();
        shadowOf(main).receiveResult(noteIntent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(R.id.llCheckoutButton).performClick();

        Visit done = visits.getById(row);
        assertEquals("f", done.getPStatus());
        assertEquals("e", done.getSyncStatus());
        assertEquals(201, done.getVisitResult().getVisitResultForeignId());
        assertEquals("Left samples", done.getCheckoutNote());
        assertEquals(2, VisitStoreFactory.create(app.context).getPlannedVisitTasks(row).size());

        assertTrue(StandInFixture.await(() -> "a".equals(visits.getById(row).getSyncStatus())));
        JSONObject sent = app.standIn.state("accomplishedVisits").getJSONObject(0);
        assertEquals(201, sent.getLong("zfVisitResultId"));
        assertEquals(-23.6, sent.getDouble("finishLat"), 0.0001);
        assertEquals("Left samples", sent.getJSONObject("finishPayload").getString("notes"));
    }

    @Test
    public void listedResultReplacesAnEarlierCustomResult() throws Exception {
        Visit earlier = visits.getById(row);
        earlier.setCustomVisitResult("Closed");
        visits.insert(earlier);
        View root = open().getView();
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        root.findViewById(R.id.llCheckoutButton).performClick();

        assertEquals(201, visits.getById(row).getVisitResult().getVisitResultForeignId());
        assertEquals("", visits.getById(row).getCustomVisitResult());
    }

    @Test
    public void incompleteRegisterIsShownAndNothingSaved() throws Exception {
        CompanyStore companies = CompanyStoreFactory.create(app.context);
        Company2 company = companies.getAll().get(0);
        company.setStatus("e");
        companies.add(company);
        CheckoutFragment screen = open();
        FromStart.find(screen.getView().findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        screen.getView().findViewById(R.id.llCheckoutButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof IncompleteRegisterFragment);
        assertEquals("s", visits.getById(row).getPStatus());
        assertEquals("a", visits.getById(row).getSyncStatus());
    }

    @Test
    public void formRowShowsTheFormTitle() throws Exception {
        // The set-up visit is done; today's plan of visit type 6641 and its check-out form come from the server and it is started.
        Visit other = visits.getById(row);
        other.setPStatus("f");
        visits.insert(other);
        int now = CommonUtils.currentSeconds();
        app.standIn.seed("plannedVisits", "{\"zfAppUserId\":" + app.appUserId + ",\"zfCompanyId\":" + app.companyId()
                + ",\"zfCustomerId\":3001,\"zfVisitTypeId\":6641,\"startTime\":" + now + ",\"endTime\":" + (now + 3600)
                + ",\"ZfVisitQuizzes\":[{\"zfQuizId\":9,\"title\":\"Shelf check\",\"when\":\"checkOut\",\"where\":{\"visitTypes\":[6641]},\"questions\":[]}]}");
        visits.syncDay(false, Calendar.getInstance(), null);
        assertTrue(StandInFixture.await(() -> visits.getByArgsOrdered(new String[]{"p"}).size() == 1));
        Visit planned = visits.getByArgsOrdered(new String[]{"p"}).get(0);
        planned.setPStatus("s");
        planned.setAccomplishedId(other.getAccomplishedId());
        visits.insert(planned);

        View root = open().getView();
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), Spinner.class).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup forms = root.findViewById(R.id.llQuizzes);
        assertEquals(1, forms.getChildCount());
        assertEquals("Shelf check", ((TextView) forms.getChildAt(0).findViewById(R.id.tvQuiz)).getText().toString());
    }
}
