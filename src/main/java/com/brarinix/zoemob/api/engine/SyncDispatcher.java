package com.brarinix.zoemob.api.engine;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the screens the result code of a sync step, as a CodeHolder on the default EventBus.
 */
public final class SyncDispatcher {

    public static void sendMessage(final int code) {
        EventBus.getDefault().post(new CodeHolder(code));
    }
}
