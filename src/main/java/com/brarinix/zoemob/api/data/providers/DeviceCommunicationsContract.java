package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class DeviceCommunicationsContract implements BaseColumns {
	private static Context context;

	public DeviceCommunicationsContract(final Context context) {
		this.context = context;
	}

	public static String getAuthority() {
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "deviceCommunications");
	}

	/**
	 * _ID comes first so that cursors projected with this array carry the standard BaseColumns row
	 * id.
	 */
	public static final String[] deviceCommunicationColumns = { BaseColumns._ID, "_foreignId", "_status", "_cTime", "_jsonData", "_timestamp", "_syncTime", "_eventType"};
}
