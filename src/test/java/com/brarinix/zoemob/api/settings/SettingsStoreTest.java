package com.brarinix.zoemob.api.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brarinix.zoemob.api.db.TestDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valueSurvivesANewStoreIsOverwrittenAndDeleted() {
        SettingsFactory.create(context).putValue("deviceId", "42");
        assertEquals("42", SettingsFactory.create(context).getValue("deviceId"));

        SettingsStore store = SettingsFactory.create(context);
        store.putValue("deviceId", "43");
        assertEquals("43", store.getValue("deviceId"));

        store.delete("deviceId");
        assertNull(SettingsFactory.create(context).getValue("deviceId"));
    }

    @Test
    public void unknownKeyReadsItsShippedDefaultOrNull() {
        SettingsStore store = SettingsFactory.create(context);
        store.putValue("token", null);
        assertNull(store.getValue("token"));
        assertNull(store.getValue("neverWritten"));

        assertEquals("http://127.0.0.1:8765/devices", store.getValue("devicesURL"));
        store.putValue("devicesURL", "http://localhost:9/devices");
        assertEquals("http://localhost:9/devices", store.getValue("devicesURL"));
    }
}
