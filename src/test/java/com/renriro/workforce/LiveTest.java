package com.renriro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renriro.FakeMap;
import com.renriro.FromStart;
import com.renriro.SignedIn;
import com.renriro.ui.activities.Live;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.dialogs.AppUserDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Dashboard's colleagues map card (workforce only) opens Live, where an app user with a
 * reading is a marker; the marker's dialog asks the stand-in (zfTokenLoginURL) for a panel token
 * and opens the panel page with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class LiveTest {

    @Test
    public void theColleaguesMapCardOpensLiveWhereAUserWithAReadingIsAMarkerThatOpensThePanel() throws Exception {
        FromStart start = new FromStart().company(StartTest.PHONE, ",\"zfServiceId\":3",
                ",\"representedUsers\":[{\"userId\":777}],\"config\":{\"allowColleaguesMapAccess\":\"1\"}");
        try {
            MainActivity main = start.home(StartTest.PHONE);
            // The companies sync brings the represented users after the home page has loaded its
            // user: back home once it has them, the Dashboard knows the panel access.
            assertTrue(SignedIn.await(() -> main.getCurrentAppUser().hasPanelAccess()));
            FromStart.tap(main, 10003L);
            FromStart.tap(main, 10000L);
            AppUserStore appUsers = AppUserStoreFactory.create(start.app);
            PanelAccess away = new PanelAccess();
            away.setAccountId(501);
            away.setAppUserId(9001);
            away.setCustomerId(9901);
            away.setName("Bia");
            appUsers.save(away);
            SignedIn.reading(start.app, -8.05, -34.9, CommonUtils.currentSeconds());

            main.findViewById(com.zlifecare.R.id.flMapClickable).performClick();
            Live live = (Live) start.start(shadowOf(main).getNextStartedActivityForResult().intent).get();
            live.findViewById(com.zlifecare.R.id.flMap).getViewTreeObserver().dispatchOnGlobalLayout();
            List<MarkerOptions> added = new ArrayList<>();
            live.onMapReady(FakeMap.of(added));

            Map<Marker, PanelAccess> markers = ReflectionHelpers.getField(live, "markerToAppUser");
            assertEquals(1, markers.size());
            assertEquals(-8.05, added.get(0).getPosition().latitude, 1e-6);
            Marker marker = markers.keySet().iterator().next();
            assertEquals(1001L, markers.get(marker).getAppUserId());
            live.onMarkerClick(marker);
            shadowOf(Looper.getMainLooper()).idle();
            AppUserDialog dialog = (AppUserDialog) live.getSupportFragmentManager().findFragmentByTag(AppUserDialog.class.getSimpleName());
            dialog.getDialog().findViewById(com.zlifecare.R.id.btnAppUserLocationHistory).performClick();

            assertTrue(SignedIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            Intent panel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            JSONObject token = start.standIn.state("panelTokens").getJSONObject(0);
            assertEquals("777", token.getString("userId"));
            assertTrue(panel.getDataString(), panel.getDataString().contains("tfa=" + token.getString("token")));
            assertTrue(panel.getDataString(), panel.getDataString().endsWith("/" + markers.get(marker).getCustomerId()));
        } finally {
            start.stop();
        }
    }
}
