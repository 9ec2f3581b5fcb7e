package com.brarinix.zoemob.api.notifications;

import android.content.Context;

/**
 * Notification Store Factory.
 */
public final class ItemStoreFactory {

    public static ItemStore create(final Context context) {
        return new ItemStoreImpl(context);
    }
}
