package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class PlannedVisitsCustomersContract implements BaseColumns {
	private static Context context;

	public PlannedVisitsCustomersContract(final Context context) {
		this.context = context;
	}

	public static String getAuthority() {
		return context.getString(AppResourceIds.ThemeIds.appTheme);
	}

	/**
	 * ZmDataProvider registers this same path and answers it with a LEFT JOIN of planned_visits
	 * and customers.
	 */
	public final Uri getContentUri() {
		return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "planned_visits_customers");
	}

	/**
	 * The provider's query builds its own projection for this URI rather than using this array, so
	 * a change here does not change the columns that query returns.
	 */
	public static final String[] plannedVisitCustomerColumns = {
            BaseColumns._ID, "_customerId", "_customerForeignId", "_accomplishedId", 
            "_plannedVisitForeignId", "_name", "_cStatus", "_pStatus", "_weight",
            "_foreignCode", "_address", "_addrNumber", "_addrComp",
            "_addrArea", "_addrCity", "_addrState", "_addrCountry",
            "_addrCountryCode", "_addrZipCode", "_locLatitude", "_locLongitude",
            "_startTime", "_endTime", "_dstOffset", "_checkinTime", "_checkoutTime",
            "_waitTime", "_isWaiting", "_syncStep", "_duration", "_payload", "_userPayload",
            "_waitLastNotif"
    };

}
