package com.brarinix.zoemob.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.sync.StandInFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel token (ZmTokenLogin) asked for an app user, as the main screen asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTokenTest {

    private Context context;
    private StandInFixture standIn;
    private final List<Object> results = new ArrayList<>();

    private final ZmTokenLogin.Listener listener = new ZmTokenLogin.Listener() {
        @Override
        public void onNavigate(ZmTokenLogin.Path path) {
            results.add(path);
        }

        @Override
        public void onError(int errorCode) {
            results.add(errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture(context).point("zfTokenLoginURL");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void requestToken() throws Exception {
        new ZmTokenLogin.Builder(context)
                .setPath(ZmTokenLogin.Path.CUSTOMERS)
                .setBrowserType(ZmTokenLogin.BrowserType.CUSTOM_TABS)
                .setUserId(1001)
                .setListener(listener)
                .build()
                .requestToken();
        assertTrue(StandInFixture.await(() -> !results.isEmpty()));
    }

    @Test
    public void aTokenComesBackAndThePanelPathIsOpened() throws Exception {
        requestToken();

        assertEquals(1, results.size());
        assertEquals(ZmTokenLogin.Path.CUSTOMERS, results.get(0));
        JSONObject token = standIn.state("panelTokens").getJSONObject(0);
        assertEquals("1001", token.getString("userId"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(browser.getDataString().endsWith("/?tfa=" + token.getString("token") + "#customers"));
    }

    @Test
    public void anUnreachableServerIsErrorOne() throws Exception {
        standIn.stop();

        requestToken();

        assertEquals(1, results.get(0));
    }
}
