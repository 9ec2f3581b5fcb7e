/*
 * Device row object that adds a helper for writing one string entry into the "cfg" object nested
 * in its JSON data.
 */
package com.brarinix.zoemob.api.db;

import android.graphics.Bitmap;

import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONObject;

public final class Device extends DeviceBase {
	private Bitmap thumbnail = null;
	private Bitmap fullImage = null;

	/**
	 * Sets a property inside the "cfg" object of the json data.
	 */
	public void setConfigProperty(String key, String value) {
		JSONObject jsonData = super.getJsonData();
		// A missing data object or "cfg" entry is created, so a first call with key "a" and value
		// "b" gives {"cfg":{"a":"b"}}; on any exception the error is logged and setJsonData is not
		// reached.
		if (jsonData == null) jsonData = new JSONObject();
		try {
			JSONObject cfg = new JSONObject();
			if (jsonData.has("cfg")) cfg = jsonData.getJSONObject("cfg");
			cfg.put(key, value);
			jsonData.put("cfg", cfg);
			super.setJsonData(jsonData);
			return;
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setCfgPropertie() ERROR: " + e.getMessage());
			return;
		}
	}
}
