package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class ReadingsContract implements BaseColumns {
	private static Context context;

	public ReadingsContract(final Context context) {
		this.context = context;
	}

	public static String getAuthority() {
		// Throws until some instance has been constructed and has stored the context.
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "readings");
	}

	public static final String[] readingColumns = { BaseColumns._ID, "_deviceId", "_status", "_timestamp", "_cTime", "_jsonData" };
}
