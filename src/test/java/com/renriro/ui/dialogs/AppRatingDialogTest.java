package com.renriro.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.renriro.MainScreen;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Rating the app from the drawer (30014): high ratings go to the store page, low ones ask for a
 * comment that is kept as a usage statistic and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class AppRatingDialogTest {

    private MainScreen main;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"", "statisticsURL").start();
        // The drawer item 30014 calls this.
        Method show = MainActivity.class.getDeclaredMethod("showRatingDialog", boolean.class, String.class);
        show.setAccessible(true);
        show.invoke(main.activity, true, "RatingDrawerMenu");
        MainScreen.idle();
        dialog = ((AppRatingDialog) main.activity.getSupportFragmentManager().findFragmentByTag("ratingDialog")).getDialog();
    }

    @After
    public void tearDown() {
        main.stop();
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        ((SimpleRatingBar) dialog.findViewById(R.id.srbRating)).setRating(5);
        MainScreen.idle();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zlifecare", store.getDataString());
    }

    @Test
    public void theDialogComesBackWhenTheScreenIsRecreated() {
        main.recreate();
        dialog = ((AppRatingDialog) main.activity.getSupportFragmentManager().findFragmentByTag("ratingDialog")).getDialog();
        assertEquals("How would you rate Shops?", ((TextView) dialog.findViewById(R.id.tvCompanyDesc)).getText().toString());
        fiveStarsOpenTheStorePage();
    }

    @Test
    public void twoStarsNeedACommentWhichReachesTheServer() throws Exception {
        assertEquals("How would you rate Shops?", ((TextView) dialog.findViewById(R.id.tvCompanyDesc)).getText().toString());
        ((SimpleRatingBar) dialog.findViewById(R.id.srbRating)).setRating(2);
        TextView submit = dialog.findViewById(R.id.tvSubmit);
        assertTrue(submit.isShown() && dialog.findViewById(R.id.etComment).isShown() && !dialog.findViewById(R.id.srbRating).isShown());
        assertEquals("Submit", submit.getText().toString());
        dialog.findViewById(R.id.tvSubmit).performClick();
        assertEquals(main.context.getString(R.string.opinion_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.etComment)).setText("Too slow");
        dialog.findViewById(R.id.tvSubmit).performClick();
        MainScreen.idle();
        SyncFactory.getStatisticSync(main.context).sync();

        assertTrue(StandInFixture.await(() -> comment(main.standIn.state("statistics")) != null));
        JSONObject sent = comment(main.standIn.state("statistics"));
        assertEquals("RatingDrawerMenu", sent.getString("event"));
        assertEquals(2.0, new JSONObject(sent.getString("content")).getDouble("rating"), 0);
    }

    private static JSONObject comment(JSONArray statistics) throws Exception {
        for (int i = 0; i < statistics.length(); i++) {
            JSONObject s = statistics.getJSONObject(i);
            if ("SubmitComment".equals(s.optString("action"))) {
                assertEquals("Too slow", new JSONObject(s.getString("content")).getString("msg"));
                return s;
            }
        }
        return null;
    }
}
