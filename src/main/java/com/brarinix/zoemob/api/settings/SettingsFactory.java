package com.brarinix.zoemob.api.settings;

import android.content.Context;

/**
 * Settings Store Factory.
 */
public final class SettingsFactory {

    public static SettingsStore create(final Context context) {
        return new SettingsStoreImpl(context);
    }
}
