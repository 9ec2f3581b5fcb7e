package com.brarinix.zoemob.api.task;

import android.content.Context;

public final class TaskStoreFactory {
    /**
     * Returns a new store on each call; no state beyond the Context.
     */
    public static TaskStore create(Context context) {
        return new DbTaskStore(context);
    }
}
