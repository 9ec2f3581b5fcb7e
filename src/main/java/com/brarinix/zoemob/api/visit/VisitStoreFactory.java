package com.brarinix.zoemob.api.visit;

import android.content.Context;

public final class VisitStoreFactory {
    /**
     * Returns a new store on each call; stores keep only the Context.
     */
    public static VisitStore create(Context context) {
        return new DbVisitStore(context);
    }
}
