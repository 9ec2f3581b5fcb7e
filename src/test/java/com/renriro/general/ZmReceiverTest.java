package com.renriro.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.engine.CodeHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's broadcast receiver, reached through the manifest as the system reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZmReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Hands the broadcast to each receiver the manifest declares for it, as the system does. */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String referred(String referrer) throws Exception {
        deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        return SettingsFactory.create(app).getValue("gPlayVoucher");
    }

    private static String content(String plain) {
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void installReferrerVoucherIsStored() throws Exception {
        assertEquals("33v", referred("utm_source=zcpvoucher&utm_content=" + content("v=33v&t=codeName&s=Some%20Place")));
    }

    @Test
    public void otherCampaignsStoreNoVoucher() throws Exception {
        assertNull(referred("utm_source=google&utm_content=" + content("v=33v")));
        assertNull(referred("utm_source=zcpvoucher&utm_content=" + content("t=codeName")));
    }

    @Test
    public void connectivityChangeTellsTheSyncWhetherItIsOnline() throws Exception {
        Codes listener = new Codes();
        EventBus.getDefault().register(listener);
        try {
            deliver(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            deliver(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(Arrays.asList(43, 42), listener.got);
    }

    public static final class Codes {
        final List<Integer> got = new ArrayList<>();

        @Subscribe
        public void on(CodeHolder holder) {
            got.add(holder.getIndex());
        }
    }
}
