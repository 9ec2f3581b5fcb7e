package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class PlannedVisitsContract implements BaseColumns {
	private static Context context;

	public PlannedVisitsContract(final Context context) {
		this.context = context;
	}

	public static String getAuthority() {
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "planned_visits");
	}

	/**
	 * Timing columns cover the visit window, check-in and check-out, and waiting state, alongside
	 * a free-form payload.
	 */
	public static final String[] plannedVisitColumns = { BaseColumns._ID, "_plannedVisitForeignId", "_companyForeignId", "_customerForeignId",
														 "_status", "_startTime", "_endTime", "_checkinTime", "_checkoutTime",
														 "_waitTime", "_isWaiting", "_payload", "_duration", "_waitLastNotif"};

}
