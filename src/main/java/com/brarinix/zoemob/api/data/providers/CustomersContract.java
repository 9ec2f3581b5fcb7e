package com.brarinix.zoemob.api.data.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brarinix.zoemob.api.AppResourceIds;

public final class CustomersContract implements BaseColumns {
    private static Context context;

    /**
     * The context is stored in a static field, so the most recently constructed instance decides
     * the context used by every instance and by getAuthority.
     */
    public CustomersContract(final Context context) {
        this.context = context;
    }

    /**
     * Works only after some instance has been constructed, because only the constructor assigns
     * the static context.
     */
    public static String getAuthority() {
        return context.getString(AppResourceIds.ThemeIds.appTheme);
    }

    public final Uri getContentUri() {
        return Uri.withAppendedPath(Uri.parse("content://" + getAuthority()), "customers");
    }


    public static final String[] customerColumns = {
            BaseColumns._ID, "_customerForeignId", "_name", "_address", "_addrNumber",
            "_addrComp", "_addrArea", "_addrCity", "_addrState", "_addrCountry",
            "_addrCountryCode", "_addrZipCode", "_locLatitude", "_locLongitude", "_weight"
    };

}
