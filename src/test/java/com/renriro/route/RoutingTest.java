package com.renriro.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The day's route as DatePlannedVisitsFragment asks for it, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private static final LatLng FIRST = new LatLng(-23.55, -46.63);
    private static final LatLng SECOND = new LatLng(-23.45, -46.63);
    private static final LatLng THIRD = new LatLng(-23.45, -46.53);

    private StandInFixture standIn;
    private final Object[] outcome = new Object[1];

    @Before
    public void setUp() throws Exception {
        standIn = new StandInFixture(RuntimeEnvironment.getApplication()).point("zfDirectionsURL");
        // Routing reads its setting through the context the app's syncs leave in SyncConstants.
        SyncFactory.getSettingsSync(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void route() throws Exception {
        new Routing.RouteRequestBuilder().travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(new RouteListener() {
                    @Override
                    public void onRouteStart() {
                    }

                    @Override
                    public void onRoutesLoaded(List<Route> routes, int shortestRouteIndex) {
                        outcome[0] = routes.get(shortestRouteIndex);
                    }

                    @Override
                    public void onRouteFailed() {
                        outcome[0] = "failed";
                    }
                })
                .waypoints(Arrays.asList(FIRST, SECOND, THIRD))
                .alternativeRoutes(false)
                .optimize(false)
                .language("pt-BR")
                .key("YOUR_GOOGLE_MAPS_API_KEY").build()
                .execute();
        assertTrue(StandInFixture.await(() -> outcome[0] != null));
    }

    @Test
    public void theRouteRunsThroughTheWaypointsWithinTheirBounds() throws Exception {
        route();

        Route route = (Route) outcome[0];
        assertEquals(Arrays.asList(FIRST, SECOND, THIRD), route.getPolylineOptions().getPoints());
        assertEquals(new LatLng(-23.55, -46.63), route.getLatLngBounds().southwest);
        assertEquals(new LatLng(-23.45, -46.53), route.getLatLngBounds().northeast);
        // 11.1 km north, then about 10.2 km east at that latitude.
        assertEquals(21321, route.getDistanceMeters(), 1);
    }

    @Test
    public void anUnreachableServiceFailsTheRequest() throws Exception {
        SettingsFactory.create(RuntimeEnvironment.getApplication()).putValue("zfDirectionsURL", standIn.server.url("nothing"));

        route();

        assertEquals("failed", outcome[0]);
    }
}
