package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.renriro.SignedIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manager panel as the drawer's panel item (10016) opens it (a colleague's marker on the live
 * map is the workforce edition's, in com.renriro.workforce.LiveTest): a token is asked of the stand-in (zfTokenLoginURL) and the panel page is opened with
 * it. Drawer taps go through the drawer's click listener; openScreen has no branch for 10016.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class LiveTest {

    @Test
    public void thePanelItemAsksForATokenAndOpensThePanel() throws Exception {
        SignedIn signedIn = manager();
        try {
            MainActivity main = signedIn.main();
            Drawer drawer = ReflectionHelpers.getField(main, "drawer");
            IDrawerItem item = drawer.getDrawerItem(10016L);
            assertNotNull(item);
            drawer.getOnDrawerItemClickListener().onItemClick(null, 3, item);

            assertTrue(SignedIn.await(() -> signedIn.standIn.state("panelTokens").length() > 0));
            JSONObject token = signedIn.standIn.state("panelTokens").getJSONObject(0);
            assertTrue(SignedIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            Intent panel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("777", token.getString("userId"));
            assertEquals(Intent.ACTION_VIEW, panel.getAction());
            assertTrue(panel.getDataString(), panel.getDataString().endsWith("/?tfa=" + token.getString("token") + "#location/live"));
        } finally {
            signedIn.stop();
        }
    }

    /** A manager: the app user represents a panel user (as the companies sync stores it). */
    private static SignedIn manager() throws Exception {
        SignedIn signedIn = new SignedIn("");
        signedIn.standIn.point("zfTokenLoginURL");
        AppUserStore appUsers = AppUserStoreFactory.create(signedIn.context);
        PanelAccess manager = appUsers.getById(signedIn.appUserId);
        manager.setAvatarUrl("[{\"userId\":\"777\"}]");
        appUsers.save(manager);
        return signedIn;
    }
}
