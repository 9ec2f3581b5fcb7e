/*
 * Builds a new FenceStoreImpl bound to the given context on every call, with no caching.
 */
package com.brarinix.zoemob.api.fence;

import android.content.Context;

public final class FenceStoreFactory {
	public static FenceStore create(Context context) {
		return new FenceStoreImpl(context);
	}
}
