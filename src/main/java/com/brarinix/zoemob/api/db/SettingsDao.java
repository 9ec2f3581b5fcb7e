/*
 * SettingsDao keeps string key-value pairs in the settings table. saveSetting looks the key up
 * with findSetting first and passes the found row's id, or 0 for a key not yet stored, to
 * BaseDao.saveRecord.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class SettingsDao extends BaseDao {

	SettingsDao(Context context) {
		super(context);
		tableName = getHelper()._T_SETTINGS;
	}

	/**
	 * Returns -1 without writing when the key or the value is null.
	 */
	public final long saveSetting(final String key, final String value) {
		if (key == null) {
			return -1;
		}
		
		if (value == null) {
			return -1;
		}
		
		Setting settingDto = new Setting();
		settingDto.setKey(key);
		settingDto.setValue(value);
		
		
		Setting setting = findSetting(settingDto.getKey());
		setting.setKey(settingDto.getKey());
		setting.setValue(settingDto.getValue());
		
		ContentValues values = new ContentValues();
		values.put(getHelper()._ROW_KEY, setting.getKey());
		values.put(getHelper()._ROW_VALUE, setting.getValue());
		
		return super.saveRecord(values, setting.getId());
	}
	
	/**
	 * The key must match exactly; no row or no cursor gives a blank Setting with id 0, and when
	 * several rows match, the first is used.
	 */
	public final Setting findSetting(final String key) {

		String where = getHelper()._ROW_KEY + "='" + key+'\'';
		
		Cursor cursor = queryWhere(where);
		if (cursor == null) {
			return new Setting();
		}

		cursor.moveToFirst();

		Setting setting = cursorToSetting(cursor);
		cursor.close();
		return setting;
	}
	
	//====================================================Private Methods======================================================
	private Setting cursorToSetting(Cursor cursor) {
		Setting setting = new Setting();
		if (cursor == null) {
			return setting;
		}
		
		if (cursor.getCount() == 0) {
			return setting;
		}
		
		setting.setId(cursor.getLong(cursor.getColumnIndex(getHelper()._ROW_ID)));
		setting.setKey(cursor.getString(cursor.getColumnIndex(getHelper()._ROW_KEY)));
		setting.setValue(cursor.getString(cursor.getColumnIndex(getHelper()._ROW_VALUE)));

		return setting;
	}
}
