package com.brarinix.zoemob.api.lists;

import android.content.Context;

/**
 * List Store Factory.
 */
public final class CustomerStoreFactory {

    public static CustomerStore create(final Context context) {
        return new CustomerStoreImpl(context);
    }
}
