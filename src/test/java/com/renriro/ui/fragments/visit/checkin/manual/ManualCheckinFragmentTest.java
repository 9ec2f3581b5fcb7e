package com.renriro.ui.fragments.visit.checkin.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.renriro.FromStart;
import com.renriro.SignedIn;
import com.renriro.ui.activities.CustomersSelectActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.UnfinishedVisitsFragment;
import com.zlifecare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** An unplanned visit (J13): the drawer's "start visit". */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class ManualCheckinFragmentTest {

    private SignedIn app;
    private PlannedVisitStore visits;
    private long customer;

    @Before
    public void setUp() throws Exception {
        app = new SignedIn(",\"config\":{\"allowCustomVisitDescription\":1,\"customVisitDescriptionRequired\":1},"
                + "\"visitTypes\":[{\"type\":\"Delivery\",\"description\":\"Delivery\"}]");
        visits = PlannedVisitStoreFactory.create(app.context);
        customer = app.customer("Bakery");
        SignedIn.reading(app.context, -23.55, -46.63, CommonUtils.currentSeconds());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void anUnplannedVisitStartsForAPickedCustomerOnceDescribed() throws Exception {
        MainActivity main = app.main();
        main.openScreen(10002L);
        shadowOf(Looper.getMainLooper()).idle();
        ManualCheckinFragment screen = (ManualCheckinFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        View root = screen.getView();

        root.findViewById(R.id.ivChooseCustomer).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        CustomersSelectActivity picker = Robolectric.buildActivity(CustomersSelectActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.rvCustomers);
        assertTrue(SignedIn.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        SignedIn.layOut(list);
        list.getChildAt(0).performClick();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), android.widget.Spinner.class).setSelection(1);

        root.findViewById(R.id.llCheckinButton).performClick();
        assertEquals(app.context.getString(R.string.check_customer_info_visit), ShadowToast.getTextOfLatestToast());
        assertEquals(0, visits.getByArgsOrdered(new String[]{"s", "w"}).size());

        ((EditText) root.findViewById(R.id.etCustomerInfo)).setText("Restock");
        root.findViewById(R.id.llCheckinButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Visit> started = visits.getByArgsOrdered(new String[]{"s"});
        assertEquals(1, started.size());
        assertEquals(customer, started.get(0).getCustomerForeignId());
        assertEquals("Restock", started.get(0).getCustomVisitDesc());
        assertTrue(SignedIn.await(() -> app.standIn.state("checkInOutEvents").length() == 1));
        JSONObject event = app.standIn.state("checkInOutEvents").getJSONObject(0);
        assertEquals("checkIn", event.getString("kind"));
        assertEquals(app.companyId(), event.getJSONObject("entry").getLong("zfCompanyId"));
        assertEquals(customer, event.getJSONObject("entry").getLong("zfCustomerId"));
    }

    @Test
    public void aPhotoTakenBeforeCheckInIsAttachedToTheNewVisit() throws Exception {
        MainActivity main = app.main();
        main.openScreen(10002L);
        shadowOf(Looper.getMainLooper()).idle();
        ManualCheckinFragment screen = (ManualCheckinFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        View root = screen.getView();
        ((EditText) root.findViewById(R.id.etCustomerName)).setText("Kiosk");
        ((EditText) root.findViewById(R.id.etCustomerInfo)).setText("Restock");
        FromStart.find(root.findViewById(R.id.flOptionsSpinner), android.widget.Spinner.class).setSelection(1);
        screen.onActivityResult(10056, Activity.RESULT_OK, new Intent().putExtra("fullFilePath", "/photos/a.jpg"));

        root.findViewById(R.id.llCheckinButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Visit started = visits.getByArgsOrdered(new String[]{"s"}).get(0);
        assertEquals(1, com.brarinix.zoemob.api.visitphoto.RecordStoreFactory.create(app.context).getByOwner(started.getRowId()).size());
    }

    @Test
    public void anOpenVisitOfAnEarlierDayBlocksANewOne() throws Exception {
        Visit open = new Visit();
        open.setPStatus("s");
        open.setSyncStatus("a");
        open.setCompanyForeignId(app.companyId());
        open.setStartTime(CommonUtils.currentSeconds() - 2 * 86400);
        open.setCheckinTime(CommonUtils.currentSeconds() - 2 * 86400);
        visits.insert(open);
        MainActivity main = app.main();

        main.openScreen(10002L);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ManualCheckinFragment));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof UnfinishedVisitsFragment);
    }
}
