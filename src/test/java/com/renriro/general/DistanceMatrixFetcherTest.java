package com.renriro.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.renriro.general.distance.DistanceMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ETA lookup as CheckinFragment's ETA button makes it, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DistanceMatrixFetcherTest {

    private StandInFixture standIn;
    private final Object[] outcome = new Object[1];

    @Before
    public void setUp() throws Exception {
        standIn = new StandInFixture(RuntimeEnvironment.getApplication()).point("zfDistanceMatrixURL");
        // The fetcher reads its setting through the context the app's syncs leave in SyncConstants.
        SyncFactory.getSettingsSync(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void fetch(double toLatitude) throws Exception {
        DistanceMatrixFetcher.Builder builder = new DistanceMatrixFetcher.Builder();
        builder.setOrigin(-23.55, -46.63);
        builder.setDestination(toLatitude, -46.63);
        builder.setListener(new DistanceMatrixFetcher.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(DistanceMatrix result) {
                outcome[0] = result;
            }

            @Override
            public void onError(int error) {
                outcome[0] = error;
            }
        });
        builder.build().new FetchTask().execute();
        assertTrue(StandInFixture.await(() -> outcome[0] != null));
    }

    @Test
    public void theEtaIsTheTravelTimeTheServiceComputed() throws Exception {
        // 0.1 degree of latitude is 11.1 km, 1001 s at 40 km/h.
        fetch(-23.45);

        DistanceMatrix result = (DistanceMatrix) outcome[0];
        assertNull(result.getStatus());
        assertEquals(result.getStatusTime() + 1001, (int) result.getEta());
    }

    @Test
    public void anUnreachableServiceIsARequestError() throws Exception {
        SettingsFactory.create(RuntimeEnvironment.getApplication()).putValue("zfDistanceMatrixURL", standIn.server.url("nothing"));

        fetch(-23.45);

        assertEquals(0, outcome[0]); // ERROR_REQUEST
    }
}
