package com.renriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.sync.StandInFixture;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.activities.SplashScreenActivity;
import com.renriro.ui.fragments.MainFragment;
import com.renriro.ui.fragments.PlannedVisitsFragment;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The way in from the launcher on a phone of 360 by 740 dp, by touch: every control and text
 * shown on each screen has a size and lies on the screen, and each touch lands on the control
 * aimed at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest {

    private static final String PHONE = "+5511987654321";

    private FromStart start;

    @After
    public void tearDown() {
        start.stop();
    }

    @Test
    public void termsSignInHomeDrawerAndTodaysVisitAreReachedByTouch() throws Exception {
        start = new FromStart().company(PHONE, ",\"zfServiceId\":2", "");
        start.plan("Bakery", System.currentTimeMillis() / 1000 + 600, "p");
        shadowOf(start.app).grantPermissions(FromStart.PERMISSIONS);
        ActivityController<? extends Activity> terms = start.start(new Intent(start.app, SplashScreenActivity.class).setAction(Intent.ACTION_MAIN));
        Activity activity = terms.get();
        assertShown(activity);
        touch(activity.findViewById(R.id.cbReadTerms));
        assertTrue(((CheckBox) activity.findViewById(R.id.cbReadTerms)).isChecked());
        touch(activity.findViewById(R.id.btnContinue));

        Intent forResult = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(start.app).clearNextStartedActivities();
        terms.pause().stop();
        PhoneSignInActivity signIn = Robolectric.buildActivity(PhoneSignInActivity.class, new Intent(forResult)).setup().get();
        View root = signIn.findViewById(android.R.id.content);
        assertShown(signIn);
        FromStart.find(root, EditText.class).setText(PHONE);
        touch(FromStart.find(root, Button.class));
        assertTrue(signIn.isFinishing());
        shadowOf(activity).receiveResult(forResult, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        terms.restart().start().resume();

        MainActivity main = (MainActivity) start.start(start.waitForStarted()).get();
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
        assertShown(main);
        touch(FromStart.find(main.findViewById(R.id.toolbar), ImageButton.class));
        com.mikepenz.materialdrawer.Drawer drawer = FromStart.field(main, "drawer");
        assertShown(main);
        assertTrue(drawer.isDrawerOpen());
        RecyclerView items = drawer.getRecyclerView();
        touch(items.findViewHolderForAdapterPosition(drawer.getPosition(10015L)).itemView);
        assertEquals(1, MainFragment.getPagerPosition());

        RecyclerView visits = MainScreen.child(main, PlannedVisitsFragment.class).getView().findViewById(R.id.rvPlannedVisits);
        assertTrue(StandInFixture.await(() -> visits.getChildCount() > 0));
        assertShown(main);
        touch(visits.getChildAt(0).findViewById(R.id.btnCheckIn));
        assertTrue(main.getCurrentFragment() != null && !(main.getCurrentFragment() instanceof MainFragment));
        assertShown(main);
    }

    /** Draws the screen's frames for a second, as a phone does, then checks each control and text it shows. */
    private static void assertShown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
        assertLaidOut(root, root, false);
    }

    private static void assertLaidOut(View root, View view, boolean scrolled) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean texted = view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (view.isClickable() || texted) {
            assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            if (!scrolled) {
                assertTrue(name(view) + " is off the screen", onScreen(root, view));
            }
        }
        if (view instanceof ViewGroup) {
            boolean scrolls = scrolled || view instanceof RecyclerView || view instanceof android.widget.ScrollView
                    || view instanceof androidx.viewpager.widget.ViewPager || view instanceof androidx.core.widget.NestedScrollView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertLaidOut(root, ((ViewGroup) view).getChildAt(i), scrolls);
            }
        }
    }

    private static boolean onScreen(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight();
    }

    private static String name(View view) {
        return view.getId() != View.NO_ID && (view.getId() >>> 24) != 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    /** A finger on the middle of the view: it must have a size, lie on the screen and be the one the touch presses. */
    private static void touch(View view) {
        View root = view.getRootView();
        assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name(view) + " is off the screen", onScreen(root, view));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        assertTrue(name(view) + " is not reached by a touch", view.isPressed());
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
