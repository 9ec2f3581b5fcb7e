package com.brarinix.zoemob.api.company2;

import android.content.Context;

/**
 * @description Company Store Factory.
 *
 */
public final class CompanyStoreFactory {

    /**
     * Creates company store impl.
     *
     * @param c
     *            application context.
     *
     * @return CompanyStoreImpl object
     */
    public static CompanyStore create(final Context c) {
        // A new store is built on every call. No instance is cached or shared.
        return new CompanyStoreImpl(c);
    }
}
