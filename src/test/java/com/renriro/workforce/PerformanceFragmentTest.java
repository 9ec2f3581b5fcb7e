package com.renriro.workforce;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarinix.zoemob.api.sync.StandInFixture;
import com.renriro.FromStart;
import com.renriro.ui.fragments.PerformanceFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Performance (drawer 10011, workforce only): the overview the server computed for today and the app user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class PerformanceFragmentTest {

    private FromStart start;

    @After
    public void tearDown() {
        start.stop();
    }

    @Test
    public void showsTheOverviewOfTodayForTheUser() throws Exception {
        start = new FromStart().company(StartTest.PHONE, ",\"zfServiceId\":3", "");
        long now = System.currentTimeMillis() / 1000;
        String user = "\"zfAppUserId\":1001,\"accountId\":501";
        start.standIn.seed("plannedVisits", "[{" + user + ",\"startTime\":" + now + "},{" + user + ",\"startTime\":" + now + ",\"status\":\"c\"},"
                + "{" + user + ",\"startTime\":" + now + "}]");
        start.standIn.seed("accomplishedVisits", "{" + user + ",\"zfPlannedVisitId\":1,\"startTime\":" + now + ",\"finishTime\":" + now + "}");

        Fragment performance = FromStart.tap(start.home(StartTest.PHONE), 10011L);

        assertTrue(performance instanceof PerformanceFragment);
        TextView planned = performance.getView().findViewById(R.id.tvPLanned);
        TextView made = performance.getView().findViewById(R.id.tvMade);
        TextView canceled = performance.getView().findViewById(R.id.tvCanceled);
        assertTrue(StandInFixture.await(() -> "3".equals(planned.getText().toString())));
        assertTrue(made.getText().toString(), "1".equals(made.getText().toString()));
        assertTrue("1".equals(canceled.getText().toString()));
    }
}
