/*
 * Describes the alerts table for content-provider clients: its column names and a content URI
 * whose authority is a string resource read through a static context that the constructor sets.
 */
package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class AlertsContract implements BaseColumns {
	private static Context context;

	public AlertsContract(final Context context) {
		this.context = context;
	}

	/**
	 * Requires an instance to have been constructed first; until then the static context is null
	 * and this call throws.
	 */
	public static String getAuthority() {
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "alerts");
	}

	// Columns of the alerts table
	public static final String[] alertColumns = { BaseColumns._ID, "_alertId", "_status", "_type", "_jsonData", "_syncTime", "_is_triggered"};
}
