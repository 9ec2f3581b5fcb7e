/*
 * Stores device rows in the devices table, one per device id string. save looks up a stored row
 * through getByDeviceId, takes over its id, writes the columns with the JSON data as text and
 * calls the inherited saveRecord. Reads turn rows into Device objects through toDevice, which
 * parses that text back into a JSONObject.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brarinix.zoemob.api.data.providers.DevicesContract;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceDao extends BaseDao {

	DeviceDao(final Context paramContext) {
		super(paramContext);
		tableName = getHelper().DEVICES_TABLENAME;
		notifyUri = new DevicesContract(paramContext).getContentUri();
	}

	/**
	 * @category Save Record
	 */
	public long save(final Device paramDevice) {
		// getByDeviceId never returns null: with no match it gives a blank Device whose id is 0,
		// so only a positive stored id is reused.
		final Device localOldDevice = getByDeviceId(paramDevice.getDeviceId());
		// reuse the id of an already stored device
		if (localOldDevice.getId() > 0) paramDevice.setId(localOldDevice.getId());
		final ContentValues localContentValues = new ContentValues();
		localContentValues.put(getHelper().COL_CONFIGS_DEVICEID, paramDevice.getDeviceId());
		localContentValues.put(getHelper().COL_CONFIGS_STATUS, paramDevice.getStatus());
		localContentValues.put(getHelper().COL_CONFIGS_SYNCTIME, Integer.valueOf(paramDevice.getSyncTime()));
		// The JSON object is stored in its string form and parsed back in toDevice.
		localContentValues.put(getHelper().COL_CONFIGS_JSONDATA, paramDevice.getJsonData().toString());

		return super.saveRecord(localContentValues, paramDevice.getId());
	}

	/**
	 * @category Get Data
	 */
	public List<Device> getAllDevices() {
		final List<Device> localArrayList = new ArrayList<Device>();
		final String sortOrder = getHelper().COL_CONFIGS_DEVICEID + " asc ";
		Cursor localCursor = null;
		try {
			// Rows are sorted by device id ascending; the finally block closes the cursor even if
			// toDevice throws part way.
			localCursor = queryFull(null, null, null, null, sortOrder, null);
			if (localCursor == null) return localArrayList;
			if (localCursor.getCount() == 0) {
				localCursor.close();
				return localArrayList;
			}
			localCursor.moveToFirst();
			while (!localCursor.isAfterLast()) {
				localArrayList.add(toDevice(localCursor));
				localCursor.moveToNext();
			}
		} finally {
			if (localCursor != null) localCursor.close();
		}
		return localArrayList;
	}

	// query device by given id
	public Device getByDeviceId(final String paramString) {
		// Quotes are doubled as in the customer queries, so an id containing ' stays inside the
		// literal.
		final String selection = getHelper().COL_CONFIGS_DEVICEID + "='" + String.valueOf(paramString).replace("'", "''") + "'";
		final Cursor localCursor = queryWhere(selection);
		if (localCursor == null) return new Device();
		// Only the first matching row is converted, so one device object comes back per id.
		localCursor.moveToFirst();
		final Device localDevice = toDevice(localCursor);
		localCursor.close();
		return localDevice;
	}

	// convert cursor to device object
	private Device toDevice(Cursor paramCursor) {
		final Device localDevice = new Device();
		// An empty cursor gives a blank device with id 0, which is what save checks for.
		if (paramCursor.getCount() == 0) return localDevice;
		localDevice.setId(paramCursor.getLong(paramCursor.getColumnIndex(getHelper().COL_cID)));
		localDevice.setSyncTime(paramCursor.getInt(paramCursor.getColumnIndex(getHelper().COL_CONFIGS_SYNCTIME)));
		localDevice.setDeviceId(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CONFIGS_DEVICEID)));
		localDevice.setStatus(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CONFIGS_STATUS)));
		try {
			final String jsonStr = paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CONFIGS_JSONDATA));
			localDevice.setJsonData(new JSONObject(jsonStr));
		} catch (JSONException localJSONException) {
			// On a parse failure the device is still returned with its other columns set and its
			// JSON data left unset.
			Logger.warning(getClass().getName(), "Could not convert string to json data: " + localJSONException.getMessage());
		}
		return localDevice;
	}
}
