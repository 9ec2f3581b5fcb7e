/*
 * Builds a new AccountStoreImpl bound to the given context on every call, with no caching.
 */
package com.brarinix.zoemob.api.account2;

import android.content.Context;

public final class AccountStoreFactory {
	public static AccountStore create(Context context) {
		return new AccountStoreImpl(context);
	}
}
