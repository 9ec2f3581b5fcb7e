package com.brarinix.zoemob.api.account;

import android.app.NotificationManager;
import android.content.Context;

import com.brarinix.zoemob.api.db.DatabaseHelper;
import com.brarinix.zoemob.api.util.Logger;

/**
 * The Class AccountLogout
 * It is responsible for clean up the database (via delete it) on
 * account logout, and then exits the application.
 *
 */
public final class AccountLogout
{
	/**
	 * Cancels all notifications, deletes the database and exits the
	 * application on success.
	 * 
	 * @param context
	 * @return false if the context is null or the database could not be deleted
	 */
	public static final boolean logout(final Context context)
	{
		// Verify access to context object
		if (context == null) return false; 
		// Cancel all the running notifications
		final NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are cancelled first so that none outlive the data they refer to.
		mgr.cancelAll();
		// Close and delete the database
		final DatabaseHelper helper = new DatabaseHelper(context);
		helper.close();
		// Success ends the process through System.exit(0), so callers only ever get false back.
		if(context.deleteDatabase("zoeforce"))
		{
			Logger.info(AccountParser.class.getName(), "logoutAccount() - Success on logout account.");
			System.exit(0);
			return true;
		}
		Logger.error(AccountParser.class.getName(), "logoutAccount() - Error on logout account.");
		return false;
	}
}
