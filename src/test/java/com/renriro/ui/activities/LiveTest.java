package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renriro.ui.dialogs.AppUserDialog;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.renriro.SignedIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The manager panel as the drawer's panel item (10016) and a colleague's marker on the live map
 * open it: a token is asked of the stand-in (zfTokenLoginURL) and the panel page is opened with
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

    @Test
    public void aColleagueWithAReadingIsAMarkerThatOpensThePanel() throws Exception {
        SignedIn signedIn = manager();
        try {
            AppUserStore appUsers = AppUserStoreFactory.create(signedIn.context);
            PanelAccess away = new PanelAccess();
            away.setAccountId(signedIn.accountId());
            away.setAppUserId(9001);
            away.setCustomerId(9901);
            away.setName("Bia");
            appUsers.save(away);
            SignedIn.reading(signedIn.context, -8.05, -34.9, CommonUtils.currentSeconds());

            Live live = Robolectric.buildActivity(Live.class, new Intent(signedIn.context, Live.class).putExtra("accountId", signedIn.accountId())
                    .putExtra("hasPanelAccess", true).putExtra("mainAppUser", signedIn.appUserId)).setup().visible().get();
            live.findViewById(com.zlifecare.R.id.flMap).getViewTreeObserver().dispatchOnGlobalLayout();
            List<MarkerOptions> added = new ArrayList<>();
            live.onMapReady(fakeMap(added));

            Map<Marker, PanelAccess> markers = ReflectionHelpers.getField(live, "markerToAppUser");
            assertEquals(1, markers.size());
            assertEquals(-8.05, added.get(0).getPosition().latitude, 1e-6);
            Marker marker = markers.keySet().iterator().next();
            assertEquals(signedIn.appUserId, markers.get(marker).getAppUserId());
            live.onMarkerClick(marker);
            shadowOf(Looper.getMainLooper()).idle();
            AppUserDialog dialog = (AppUserDialog) live.getSupportFragmentManager().findFragmentByTag(AppUserDialog.class.getSimpleName());
            dialog.getDialog().findViewById(com.zlifecare.R.id.btnAppUserLocationHistory).performClick();

            assertTrue(SignedIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            Intent panel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            JSONObject token = signedIn.standIn.state("panelTokens").getJSONObject(0);
            assertEquals("777", token.getString("userId"));
            assertTrue(panel.getDataString(), panel.getDataString().contains("tfa=" + token.getString("token")));
            assertTrue(panel.getDataString(), panel.getDataString().endsWith("/" + markers.get(marker).getCustomerId()));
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

    /**
     * A map without Play services: a GoogleMap over a delegate that keeps the markers added, each
     * at its options' position. The bitmap and camera factories get the same kind of delegate.
     */
    public static GoogleMap fakeMap(List<MarkerOptions> added) throws Exception {
        for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method init : factory.getDeclaredMethods()) {
                if (Modifier.isStatic(init.getModifiers()) && init.getParameterCount() == 1 && init.getParameterTypes()[0].isInterface()) {
                    init.invoke(null, fake(init.getParameterTypes()[0], added, null));
                }
            }
        }
        return new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, added, null));
    }

    private static Object fake(Class<?> type, List<MarkerOptions> added, MarkerOptions options) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> answer = method.getReturnType();
            if (method.getName().equals("addMarker")) {
                added.add((MarkerOptions) args[0]);
                return fake(answer, added, (MarkerOptions) args[0]);
            }
            if (method.getName().equals("getPosition")) return options.getPosition();
            if (answer == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
            if (answer == int.class) return System.identityHashCode(proxy);
            if (answer == float.class) return 0f;
            if (answer == String.class) return "fake";
            return answer.isInterface() ? fake(answer, added, options) : null;
        });
    }
}
