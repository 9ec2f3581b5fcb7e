/*
 * ReadingsDao stores Reading2 objects in the readings table and loads them back, one row per
 * reading, with the JSON payload as text beside columns for device id, timestamp, status, cTime,
 * hour, minute and visibility. Queries build their WHERE strings here, hand them to BaseDao's
 * query methods, and cursorToReading turns each row into a Reading2. getUnsentReadings picks rows
 * with status 'n', and resetQueuedReadings turns rows with status 'q' back to 'n'. While
 * visibilityFilter is true, the row-reading queries keep only rows whose visibility is 1, except
 * findAllReadings with showInvisible set.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.brarinix.zoemob.api.data.providers.ReadingsContract;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReadingsDao extends BaseDao {

	/**
	 * When true, read queries add visibility = 1 to their selection.
	 */
	Boolean visibilityFilter = true;
	ReadingsDao(Context context) {
		super(context);
		tableName = getHelper()._T_READINGS;
		notifyUri = new ReadingsContract(context).getContentUri();
	}

	public final long saveReading(Reading2 readingDto) {
		// Readings must be non-null, since the JSON is stored through toString. For a non-zero id,
		// other rows with the same device id and timestamp are deleted first, so a re-save leaves
		// only this row for that pair.
		if (readingDto.getId() != 0) {
			//Safety code to make sure there is no duplicated data in the database
			String deviceId = readingDto.getDeviceId();
			int timestamp = readingDto.getTimestamp();
			long id = readingDto.getId();
			deleteWhere(getHelper()._ROW_DEVICE_ID+" = ? AND "+getHelper()._ROW_TIMESTAMP+" = ? AND "+getHelper()._ROW_ID+" != ? ", new String[]{deviceId, ""+timestamp, id+""});
		}
		// cTime defaults to now in seconds and is what onEvent uses for expiry.
		if (readingDto.getCTime() == 0) {
			readingDto.setCTime(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
		}

		// Hour and minute come from the reading timestamp in the default time zone: timestamp 3600
		// gives 01:00 in UTC and 03:00 at UTC+2.
		Date date = new Date(CommonUtils.secondsToMillis(readingDto.getTimestamp()));
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(date);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);

		ContentValues values = new ContentValues();
		values.put(getHelper()._ROW_HOUR,hours);
		values.put(getHelper()._ROW_MINUTE,minutes);
		values.put(getHelper()._ROW_DEVICE_ID, readingDto.getDeviceId());
		values.put(getHelper()._ROW_TIMESTAMP, readingDto.getTimestamp());
		values.put(getHelper()._ROW_STATUS, readingDto.getStatus());
		values.put(getHelper()._ROW_CTIME, readingDto.getCTime());
		values.put(getHelper()._ROW_JSON_DATA, readingDto.getReadings().toString());
        values.put(getHelper()._ROW_VISIBILITY, readingDto.getVisibility());

		// The values and the id go to BaseDao.saveRecord, whose result is returned.
		return super.saveRecord(values, readingDto.getId());
	}

	/**
	 * Newest visible reading, optionally for one device; with no matching row cursorToReading
	 * yields an empty Reading2 with id 0, and null comes only when the query gives no cursor.
	 */
	public final Reading2 findLatestReading(String deviceId) {
		String selection = "";
		if (visibilityFilter) {
			selection = getHelper()._ROW_VISIBILITY+" = '"+1+"'";
		}
        if (deviceId != null) {
            if (selection != "") {
                selection += " AND ";
            }
            selection += getHelper()._ROW_DEVICE_ID + " = '" + deviceId + "'";
        }
		String orderBy = getHelper()._ROW_TIMESTAMP + " desc ";
        Cursor cursor = queryFull(null, selection, null, null, orderBy, "1");
		if(cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		Reading2 reading = cursorToReading(cursor);
		cursor.close();

		return reading;
	}

	@Override
	public final void onEvent(int expirationTime) {
		// Deletes rows whose cTime is strictly below the cutoff: with 1000, cTime 999 is removed
		// and 1000 stays.
		final String selection = " " + getHelper()._ROW_CTIME + " < " + expirationTime;
		deleteWhere(selection, null);
	}


	/**
	 * order is appended after the timestamp column, such as "asc" or "desc"; an empty order leaves
	 * sorting to queryOrdered.
	 */
	public final List<Reading2> findAllReadings(String order, boolean showInvisible) {

		List<Reading2> readings = new ArrayList<Reading2>();
        String selection = null;

        if (!showInvisible && visibilityFilter) {
            selection = getHelper()._ROW_VISIBILITY+" = '"+1+"'";
        }

        String orderBy = null;
		if(!TextUtils.isEmpty(order)) {
			orderBy = getHelper()._ROW_TIMESTAMP + " " + order;
		}

        Cursor cursor = this.queryOrdered(selection, orderBy);
        if (cursor == null) {
            return readings;
        }
		if (cursor.getCount() == 0) {
			cursor.close();
			return readings;
		}
		cursor.moveToFirst();

		while(!cursor.isAfterLast()) {
			Reading2 reading = cursorToReading(cursor);
			readings.add(reading);
			cursor.moveToNext();
		}
		cursor.close();
		return readings;
	}

	/**
	 * Rows are those for the stored device id with status 'n', skipping any whose JSON contains
	 * the quoted key "fromRealTime". limit goes to the query as given, with no ordering.
	 */
	public final List<Reading2> getUnsentReadings(String limit) {
		SettingsStore prefs = SettingsFactory.create(appContext);
		String deviceId = prefs.getValue("deviceId");
		String selection = getHelper()._ROW_DEVICE_ID +" = '" + deviceId + "' AND "+getHelper()._ROW_STATUS+" = 'n'";
        selection += " AND "+ getHelper()._ROW_JSON_DATA+" not like '%\"fromRealTime\"%' "; //ignoring realTimeReadings
		if (visibilityFilter) {
			selection += " AND " + getHelper()._ROW_VISIBILITY + " = '" + 1 + "'";
		}
		Cursor cursor = null;
		try {
			List<Reading2> readings = new ArrayList<Reading2>();

			cursor = queryFull(null, selection, null, null, null, limit);
            if (cursor == null) {
                return readings;
            }
			if (cursor.getCount() == 0) {
				cursor.close();
				return readings;
			}
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				Reading2 reading = cursorToReading(cursor);
				readings.add(reading);
				cursor.moveToNext();
			}

			cursor.close();
			return readings;
		} catch (IllegalStateException e) {
			if (cursor != null) {
				cursor.close();
			}
			Logger.error(this.getClass().getName(),"getUnsentReadings IllegalStateException: "+e.getMessage());
			return new ArrayList<Reading2>();
		}
	}

	/**
	 * Each matching row is set back to 'n' and saved under its own id, so saveReading's duplicate
	 * delete also runs for every row.
	 */
	public final void resetQueuedReadings() {
		SettingsStore prefs = SettingsFactory.create(appContext);
		String deviceId = prefs.getValue("deviceId");
		String selection = getHelper()._ROW_DEVICE_ID +" = '" + deviceId + "' AND "+getHelper()._ROW_STATUS+" = 'q'";
        selection += " AND " + getHelper()._ROW_JSON_DATA + " not like '%\"fromRealTime\"%' ";//ignoring realTimeReadings
        if (visibilityFilter) {
            selection += " AND " + getHelper()._ROW_VISIBILITY + " = '" + 1 + "'";
        }
        Cursor cursor = queryFull(null, selection, null, null, null, null);
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Reading2 reading = cursorToReading(cursor);
            reading.setStatus("n");
            saveReading(reading);
            cursor.moveToNext();
        }
        cursor.close();
        return;
	}

	/**
	 * Both bounds are inclusive under SQL BETWEEN: 100 and 200 match timestamps 100 through 200.
	 */
	public final List<Reading2> findReadingsBetween(final int startTime, final int endTime) {
		SettingsFactory.create(appContext);
		String selection = getHelper()._ROW_TIMESTAMP + " between "+startTime+" AND "+endTime;
        if (visibilityFilter) {
            selection += " AND " + getHelper()._ROW_VISIBILITY + " = '" + 1 + "'";
        }

		return queryReadings(selection);
	}
	
	//====================================================Private Methods======================================================
	private List<Reading2> queryReadings(String selection) {
		List<Reading2> readings = new ArrayList<Reading2>();
		Cursor cursor = queryWhere(selection);
        if (cursor == null) {
            return readings;
        }
		if (cursor.getCount() == 0) {
			cursor.close();
			return readings;
		}
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Reading2 reading = cursorToReading(cursor);
			readings.add(reading);
			cursor.moveToNext();
		}
		cursor.close();
		return readings;
	}

	/**
	 * Reads the row the cursor is already on, so callers must move it first; a null or empty
	 * cursor yields a blank Reading2.
	 */
	private Reading2 cursorToReading(Cursor cursor) {
		Reading2 reading = new Reading2();
		if (cursor == null) {
			return reading;
		}
		if (cursor.getCount() == 0) {
			return reading;
		}
		
		reading.setId(cursor.getLong(cursor.getColumnIndex(getHelper()._ROW_ID)));
		reading.setCTime(cursor.getInt(cursor.getColumnIndex(getHelper()._ROW_CTIME)));
		reading.setDeviceId(cursor.getString(cursor.getColumnIndex(getHelper()._ROW_DEVICE_ID)));
		reading.setStatus(cursor.getString(cursor.getColumnIndex(getHelper()._ROW_STATUS)));
		reading.setTimestamp(cursor.getInt(cursor.getColumnIndex(getHelper()._ROW_TIMESTAMP)));
        reading.setVisibility(cursor.getInt(cursor.getColumnIndex(getHelper()._ROW_VISIBILITY)));

		// setReadings here replaces the object setVisibility just wrote into, so getVisibility
		// afterwards reflects the "visibility" key inside the stored JSON. JSON that fails to
		// parse is logged and leaves only the object setVisibility created.
		String data;
		try {
			data = cursor.getString(cursor.getColumnIndex(getHelper()._ROW_JSON_DATA));
			JSONObject jsonData = new JSONObject(data);
			reading.setReadings(jsonData);
		} catch (JSONException e) {
			Logger.warn(this.getClass().getName(), "Could not convert string to json data: "+e.getMessage());
		}
		return reading;
	}
}
