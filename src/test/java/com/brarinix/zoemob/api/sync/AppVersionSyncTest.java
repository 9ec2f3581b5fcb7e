package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync2.SyncFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app version check (AppVersionSync) and the mandatory-update settings it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionSyncTest {

    private Context context;
    private SettingsStore settings;
    private StandInFixture standIn;
    private final Codes codes = new Codes();

    public static final class Codes {
        final List<Integer> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(CodeHolder holder) {
            got.add(holder.getIndex());
        }
    }

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        settings = SettingsFactory.create(context);
        standIn = new StandInFixture(context).point("appVersionURL");
        EventBus.getDefault().register(codes);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(codes);
        standIn.stop();
    }

    private void checkUntil(int count) throws Exception {
        SyncFactory.getEventSync(context).checkAppVersion();
        // the last sync time is the reply thread's last write
        assertTrue(StandInFixture.await(() -> codes.got.size() >= count && settings.getValue("appVersionLastSyncTime") != null));
    }

    @Test
    public void aMandatoryVersionIsStored() throws Exception {
        standIn.seed("appVersions", "{\"package\":\"com.zlifecare\",\"updateCode\":2,\"lastVersion\":\"9.9\"}");

        checkUntil(1);

        assertEquals(63, (int) codes.got.get(0));
        assertEquals("2", settings.getValue("appVersionHasUpdate"));
        assertEquals("9.9", settings.getValue("appVersionServer"));
    }

    @Test
    public void aPendingUpdateIsCheckedAgainAtOnce() throws Exception {
        standIn.seed("appVersions", "{\"updateCode\":1,\"lastVersion\":\"9.9\"}");
        checkUntil(1);

        checkUntil(2);

        assertEquals(2, standIn.state("requests").length());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        standIn.stop();

        checkUntil(1);

        assertEquals(64, (int) codes.got.get(0));
    }
}
