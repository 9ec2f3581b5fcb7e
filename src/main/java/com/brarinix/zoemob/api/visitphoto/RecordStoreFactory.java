/*
 * Hands out RecordStore instances, each one a new implementation bound to the given context.
 */
package com.brarinix.zoemob.api.visitphoto;

import android.content.Context;

public final class RecordStoreFactory {
  public static RecordStore create(Context ctx) {
    return new RecordStoreImpl(ctx);
  }
}
