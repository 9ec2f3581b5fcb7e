package com.renriro.workforce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renriro.FromStart;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.FabOptionsDialog;
import com.renriro.ui.fragments.AddContributorFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main screen's options (its FAB, workforce only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class FabOptionsDialogTest {

    private FromStart start;

    @After
    public void tearDown() {
        start.stop();
    }

    @Test
    public void theOptionsComeBackWhenTheScreenIsRecreated() throws Exception {
        start = new FromStart().company(StartTest.PHONE, ",\"zfServiceId\":3", ",\"config\":{\"allowColleaguesInvitations\":\"1\"}");
        start.home(StartTest.PHONE).getCurrentFragment().getView().findViewById(R.id.fabOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity main = (MainActivity) start.recreate();
        FabOptionsDialog options = (FabOptionsDialog) main.getSupportFragmentManager().findFragmentByTag("mainOptionsDialog");
        options.getDialog().findViewById(R.id.flAddFieldStaff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof AddContributorFragment);
    }
}
