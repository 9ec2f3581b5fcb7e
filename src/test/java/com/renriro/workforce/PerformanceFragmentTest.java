package com.renriro.workforce;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.renriro.FromStart;
import com.renriro.SignedIn;
import com.renriro.ui.activities.MainActivity;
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

    @Test
    public void aTappedBarShowsItsDayAndCount() throws Exception {
        start = new FromStart().company(StartTest.PHONE, ",\"zfServiceId\":3", "");
        long now = System.currentTimeMillis() / 1000;
        start.standIn.seed("accomplishedVisits", "{\"zfAppUserId\":1001,\"accountId\":501,\"startTime\":" + now + ",\"finishTime\":" + now + "}");
        MainActivity main = start.home(StartTest.PHONE);
        // The Dashboard's week summary answers with the same event as the screen's report: let it land first.
        assertTrue(StandInFixture.await(() -> SettingsFactory.create(start.app).getValue("weekSummaryLastSync") != null));
        BarChart chart = FromStart.tap(main, 10011L).getView().findViewById(R.id.bcMainDays);
        assertTrue(StandInFixture.await(() -> chart.getData() != null));

        chart.highlightValue(new Highlight(chart.getData().getDataSets().get(0).getEntryCount() - 1, 1, 0));
        SignedIn.layOut(chart);
        chart.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));

        String shown = ((TextView) ((View) chart.getMarker()).findViewById(R.id.tvContent)).getText().toString();
        assertTrue(shown, shown.endsWith(": 1 visit"));
    }
}
