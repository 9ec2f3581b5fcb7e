package com.brarinix.zoemob.api.files;

import android.content.Context;

/**
 * Returns a FileStore implementation to save file entries.
 */
public final class FileStoreFactory {

    public static FileStore create(Context context) {

        // A new store is built on every call; nothing is cached or shared.
        return new FileStoreImpl(context);
    }
}
