/*
 * Always returns a new DaoItemStore, seen by callers only as ItemStore.
 */
package com.brarinix.zoemob.api.items;

import android.content.Context;

public final class ItemStoreFactory {
    public static ItemStore create(Context context) {
        return new DaoItemStore(context);
    }
}
