package com.brarinix.zoemob.api.recorder;

import android.content.Context;

/**
 * Record Writer Factory.
 */
public final class RecordWriterFactory {

    public static RecordWriter create(final Context context) {
        return new RecordWriterImpl(context);
    }
}
