package com.brarinix.zoemob.api.sync2;

import android.content.Context;

import com.brarinix.zoemob.api.settings.SettingsFactory;

/**
 * Settings reads for code that holds no context of its own. The context is the application's,
 * taken when the first sync is built.
 */
public final class SyncConstants {

    static Context context;

    public static String getSetting(final String key) {
        return SettingsFactory.create(context).getValue(key);
    }
}
