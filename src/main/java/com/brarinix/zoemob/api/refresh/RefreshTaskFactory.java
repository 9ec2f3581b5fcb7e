package com.brarinix.zoemob.api.refresh;

import android.content.Context;

/**
 *
 * Factory of the refresh task.
 *
 */
public final class RefreshTaskFactory {

    /**
     * Creates new RefreshTaskImpl object.
     *
     * @param c
     *            application context.
     * @return RefreshTaskImpl object
     */
    public static RefreshTask create(final Context c) {
        // A new task is built on every call. No instance is cached or shared.
        return new RefreshTaskImpl(c);
    }
}
