package com.brarinix.zoemob.api.appusers;

import android.content.Context;

/**
 * App User Store Factory.
 */
public final class AppUserStoreFactory {

    public static AppUserStore create(final Context context) {
        return new AppUserStoreImpl(context);
    }
}
