package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class DevicesContract implements BaseColumns {
	private static Context context;

	public DevicesContract(final Context context) {
		this.context = context;
	}

	/**
	 * Throws if called before any instance exists, since the context is still null.
	 */
	public static String getAuthority() {
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "devices");
	}

	public static final String[] deviceColumns = { BaseColumns._ID, "_deviceId", "_status", "_syncTime", "_jsonData"};
}
