package com.brarinix.zoemob.api.customer;

import android.content.Context;

/**
 * @description Customer Store Factory.
 *
 */
public final class CustomerStoreFactory {

    /**
     * Creates customer store impl.
     *
     * @param c
     *            application context.
     *
     * @return CustomerStoreImpl object
     */
    public static CustomerStore create(final Context c) {
        return new CustomerStoreImpl(c);
    }
}
