package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs CRUD operations on the local app_users table.
 */
public final class AppUserDao extends BaseDao {

	/**
	 * Every query and save in this class runs against the table named here.
	 */
	public AppUserDao(Context context) {
		super(context);
		tableName = "app_users";
	}

	/**
	 * Inserts or updates the app user in the local database
	 * 
	 * @param appUser the app user to persist
	 * @return the result of saving the record
	 */
	public long saveAppUser(PanelAccess appUser) {

		// A negative foreign ID skips both lookups, so the record is saved under whatever local ID
		// it already carries.
		PanelAccess appUserDTO = null;
		if (appUser.getAppUserId() >= 0) {
			appUserDTO = findByAppUserId(appUser.getAppUserId());
			if (appUserDTO != null) {
				// Reusing the stored row's local ID makes the save below update that row instead
				// of adding a second row with the same foreign ID.
				appUser.setRowId(appUserDTO.getRowId());
			}
			if (appUserDTO == null && appUser.getRowId() >= 0) {
				// no record with this foreign ID: we search for the
				// AppUser using the local ID (_id) and check again
				// if the record exists by checking the foreign ID
				// (_appUserForeignId)
				Cursor cursor = queryById(appUser.getRowId());
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						appUserDTO = readAppUser(cursor);
					}
					cursor.close();
				}
				if (appUserDTO != null && appUserDTO.getAppUserId() >= 0) {
					// the row at this local ID belongs to another foreign ID: save as a new row
					appUser.setRowId(-1);
				}

			}
		}

		// Every column is written on each save, so null fields in appUser overwrite the stored
		// values.
		ContentValues cv = new ContentValues();
		cv.put("_appUserForeignId", appUser.getAppUserId());
		cv.put("_accountId", appUser.getAccountId());
		cv.put("_deviceId", appUser.getCustomerId());
		cv.put("_status", appUser.getStatus());
		cv.put("_name", appUser.getName());
		cv.put("_jobTitle", appUser.getJobTitle());
		cv.put("_phoneNumber", appUser.getPhoneNumber());
		cv.put("_schedule", appUser.getSchedule());
		cv.put("_config", appUser.getConfig());
		cv.put("_representedUsers", appUser.getAvatarUrl());
		return saveRecord(cv, appUser.getRowId());
	}

	/**
	 * Attempts reading an app user record using a device and an account
	 * 
	 * @param device
	 * @param account
	 * @return null if record not found
	 */
	public PanelAccess findByAccountAndDevice(long device, long account) {
		// The parameter order is device, then account. Both are longs, so the clause only ever
		// holds numbers.
		String where = "_accountId = " + account + " AND " +
		               "_deviceId = " + device;
		PanelAccess appUserDTO = null;
		// At most one record is returned, even if several rows match.
		Cursor cursor = query(null, where, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				appUserDTO = readAppUser(cursor);
			}
			cursor.close();
		}
		return appUserDTO;
	}

	public List<PanelAccess> listByAccount(long accountId) {
		Cursor cursor = null;
		List<PanelAccess> result = new ArrayList<PanelAccess>();
		try {
			String where = "_accountId = " + accountId;
			// Results are ordered by device ID, lowest first.
			String sortOrder = "_deviceId" + " asc ";
			cursor = queryOrdered(where, sortOrder);
			// A null or empty cursor yields an empty list, never null.
			if (cursor == null) {
				return result;
			}
			if (cursor.getCount() == 0) {
				return result;
			}

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				result.add(readAppUser(cursor));
				cursor.moveToNext();
			}

		} finally {
			// Also runs on the early returns, so the cursor is closed on every path.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Attempts reading an app user record using the given appUserId
	 * 
	 * @param appUserId
	 * @return null if record not found
	 */
	public PanelAccess findByAppUserId(long appUserId) {
		String where = "_appUserForeignId = " + appUserId;
		PanelAccess appUserDTO = null;
		Cursor cursor = query(null, where, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				appUserDTO = readAppUser(cursor);
			}
			cursor.close();
		}
		return appUserDTO;
	}


	/**
	 * Reads a cursor into an PanelAccess
	 * 
	 * @param cursor
	 * @return null if cursor is null or count = 0
	 */
	private PanelAccess readAppUser(Cursor cursor) {

		// Column names must match those written in saveAppUser.
		if ( cursor == null || cursor.getCount() <= 0 ){
			return null;
		}

		PanelAccess appUserDTO = new PanelAccess();
		appUserDTO.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
		appUserDTO.setAppUserId(cursor.getLong(cursor.getColumnIndex("_appUserForeignId")));
		appUserDTO.setAccountId(cursor.getLong(cursor.getColumnIndex("_accountId")));
		appUserDTO.setCustomerId(cursor.getLong(cursor.getColumnIndex("_deviceId")));
		appUserDTO.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
		appUserDTO.setName(cursor.getString(cursor.getColumnIndex("_name")));
		appUserDTO.setJobTitle(cursor.getString(cursor.getColumnIndex("_jobTitle")));
		appUserDTO.setPhoneNumber(cursor.getString(cursor.getColumnIndex("_phoneNumber")));
		appUserDTO.setSchedule(cursor.getString(cursor.getColumnIndex("_schedule")));
		appUserDTO.setConfig(cursor.getString(cursor.getColumnIndex("_config")));
		appUserDTO.setAvatarUrl(cursor.getString(cursor.getColumnIndex("_representedUsers")));
		return appUserDTO;
	}
}
