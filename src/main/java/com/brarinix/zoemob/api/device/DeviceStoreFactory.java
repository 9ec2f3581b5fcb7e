package com.brarinix.zoemob.api.device;

import android.content.Context;

/**
 * Device store factory.
 */
public final class DeviceStoreFactory {

    /**
     * Creates device store impl.
     *
     * @param c
     *            application context.
     *
     * @return DeviceStoreImpl object.
     */
    public static DeviceStore create(final Context c) {
        // A new store is built on every call. No instance is cached or shared.
        return new DeviceStoreImpl(c);
    }
}
