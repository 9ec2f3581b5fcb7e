package com.brarinix.zoemob.api.contact;

import android.content.Context;

/**
 * @description Contact Store Factory.
 *
 */
public final class ContactStoreFactory {

    /**
     * Creates contact store impl.
     *
     * @param c
     *            application context.
     *
     * @return ContactStoreImpl object
     */
    public static ContactStore create(final Context c) {
        // A new store is built on every call. No instance is cached or shared.
        return new ContactStoreImpl(c);
    }
}
