/*
 * Refreshes configuration by running the config sync from SyncFactory for the stored Context,
 * logging and swallowing any exception so refresh never throws to its caller.
 */
package com.brarinix.zoemob.api.refresh;

import android.content.Context;

import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.Logger;

/**
 *
 * Application refresh task impl.
 *
 */
public final class RefreshTaskImpl implements RefreshTask {
    /**
     * Context used.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param c application context.
     */
    RefreshTaskImpl(final Context c) {
        context = c;
    }

    /**
     * @see com.brarinix.zoemob.api.refresh.RefreshTask#refresh()
     */
    @Override
    public void refresh() {
        try {
            // The config sync is fetched anew on each refresh, and a failure either in getting it
            // or in sync ends in the same catch.
            SyncFactory.getConfigSync(context).sync();
        } catch (Exception e) {
            Logger.logError(getClass().getName(), "Error: " + e.getMessage());
        }
    }
}
