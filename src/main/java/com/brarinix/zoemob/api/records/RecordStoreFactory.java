/*
 * Always returns a new DaoRecordStore, seen by callers only as RecordStore.
 */
package com.brarinix.zoemob.api.records;

import android.content.Context;

public final class RecordStoreFactory {
    public static RecordStore create(Context context) {
        return new DaoRecordStore(context);
    }
}
