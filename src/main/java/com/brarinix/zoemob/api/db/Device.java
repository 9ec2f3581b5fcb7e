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
	public void setConfigProperty(String paramString1, String paramString2) {
		// Creates the json data when it is absent and keeps the other keys of "cfg". E.g. setting
		// "a"="1" on {"cfg":{"b":"2"}} gives {"cfg":{"b":"2","a":"1"}}. Errors are logged, not
		// thrown.
		JSONObject localJSONObject = super.getJsonData();
		if (localJSONObject == null) localJSONObject = new JSONObject();
		try {
			JSONObject localJSONObjectCfg = new JSONObject();
			if (localJSONObject.has("cfg")) localJSONObjectCfg = localJSONObject.getJSONObject("cfg");
			localJSONObjectCfg.put(paramString1, paramString2);
			localJSONObject.put("cfg", localJSONObjectCfg);
			super.setJsonData(localJSONObject);
			return;
		} catch (Exception localException) {
			Logger.error(getClass().getName(), "setCfgPropertie() ERROR: " + localException.getMessage());
			return;
		}
	}
}
