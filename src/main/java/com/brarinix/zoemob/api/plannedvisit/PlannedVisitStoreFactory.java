/*
 * Hands out PlannedVisitStore instances, each one a new implementation bound to the given context.
 */
package com.brarinix.zoemob.api.plannedvisit;

import android.content.Context;

public final class PlannedVisitStoreFactory {
  public static PlannedVisitStore create(Context ctx) {
    return new PlannedVisitStoreImpl(ctx);
  }
}
