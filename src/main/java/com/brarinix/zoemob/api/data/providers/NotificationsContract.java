package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class NotificationsContract implements BaseColumns {
	private static Context context;

	public NotificationsContract(final Context context) {
		this.context = context;
	}

	/**
	 * Needs a constructed instance first; otherwise the null static context makes this throw.
	 */
	public static String getAuthority() {
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "notifications");
	}

	public static final String[] notificationColumns = { BaseColumns._ID, "_foreignId", "_status", "_cTime", "_jsonData", "_timestamp", "_syncTime", "_eventType"};
}
