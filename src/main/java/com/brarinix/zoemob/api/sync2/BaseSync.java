package com.brarinix.zoemob.api.sync2;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;

/**
 * Base of the syncs that talk through HttpRequester. The URLs and last-sync times they use live in
 * the settings. With enabled set, requests go out on their own thread; otherwise they block.
 */
public abstract class BaseSync {

    protected boolean enabled = true;
    protected Context context = null;
    protected SettingsStore settings = null;
    protected String lastSyncKey = null;

    public BaseSync(final Context context) {
        this.context = context;
        this.settings = SettingsFactory.create(context);
        SyncConstants.context = context.getApplicationContext();
    }

    public final void disable() {
        enabled = false;
    }

    public abstract void sync();

    /**
     * The setting as a number; 0 when it is missing or not a number.
     */
    protected final int getIntSetting(final String key) {
        final String value = settings.getValue(key);
        return !TextUtils.isEmpty(value) && CommonUtils.isInteger(value) ? Integer.parseInt(value) : 0;
    }

    /**
     * Stores the current time, in seconds, under the key.
     */
    protected final void updateTimestamp(final String key) {
        settings.putValue(key, "" + CommonUtils.currentSeconds());
    }
}
