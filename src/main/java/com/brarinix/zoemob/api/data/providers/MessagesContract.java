package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class MessagesContract implements BaseColumns {
    private static Context context;

    public MessagesContract(final Context context) {
        this.context = context;
    }

    public static String getAuthority() {
        return context.getString(AppResourceIds.ThemeIds.appTheme);
    }

    /**
     * Same column set as the notifications and device communications arrays.
     */
    public static final String[] messageColumns = { BaseColumns._ID, "_foreignId", "_status", "_cTime", "_jsonData", "_timestamp", "_syncTime", "_eventType"};
}
