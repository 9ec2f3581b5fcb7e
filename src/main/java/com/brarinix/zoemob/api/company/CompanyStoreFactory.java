/*
 * Builds a new CompanyStoreImpl bound to the given context on every call, with no caching.
 */
package com.brarinix.zoemob.api.company;

import android.content.Context;

public final class CompanyStoreFactory {
	public static CompanyStore create(Context context) {
		return new CompanyStoreImpl(context);
	}
}
