package com.brarinix.zoemob.api.lists;

import android.content.Context;

/**
 * List Item Store Factory.
 */
public final class ListItemStoreFactory {

    public static ListItemStore create(final Context context) {
        return new ListItemStoreImpl(context);
    }
}
