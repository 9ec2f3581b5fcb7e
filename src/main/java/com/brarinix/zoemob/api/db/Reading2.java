/*
 * Reading2 keeps one reading's data in a single JSON object held by ReadingDto and gives typed
 * access to it: setLocation, fillSystemInfo and the mark and set methods write keys, and
 * getLocation and the other getters read them back. Each writer fetches the current object,
 * creates an empty one when there is none, puts its keys and stores it again with setReadings.
 * Position data sits under "pos", with coordinates nested in "pos.loc"; device and network values
 * sit at the top level. Read failures are logged and turned into a default such as null, 0, -1 or
 * 1 instead of being thrown.
 */
package com.brarinix.zoemob.api.db;

import android.location.Location;
import android.text.TextUtils;

import com.brarinix.zoemob.api.dataAcquirer.DeviceLocationInfo;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONObject;

public final class Reading2 extends ReadingDto {

	/**
	 * Rebuilds an android Location from "pos" and "pos.loc"; returns null when there are no
	 * readings, when "pos" or "loc" is absent, or when any step throws.
	 */
	public final Location getLocation() {
		try {
			JSONObject readings = super.getReadings();
			if (readings == null)
				return null;
			if (!readings.has("pos"))
				return null;
			JSONObject pos = readings.getJSONObject("pos");
			if (!pos.has("loc"))
				return null;
			JSONObject loc = pos.getJSONObject("loc");
			Location location = new Location("ZmLocationProvider");
			// A coordinate that is missing or null in the JSON is left at the Location default
			// rather than failing the call.
			if (loc.has("lat") && !loc.isNull("lat")) {
				location.setLatitude(loc.getDouble("lat"));
			}

			if (loc.has("lon") && !loc.isNull("lon")) {
				location.setLongitude(loc.getDouble("lon"));
			}

			// Speed and accuracy are read as strings and then parsed, so a stored number such as
			// 3.5 comes back as "3.5" and parses to 3.5f.
			if (pos.has("hSpeed") && !pos.isNull("hSpeed")) {
				location.setSpeed(Float.parseFloat(pos.getString("hSpeed")));
			}

			if (pos.has("alt") && !pos.isNull("alt")) {
				location.setAltitude(pos.getDouble("alt"));
			}

			if (pos.has("hAccur") && !pos.isNull("hAccur")) {
				location.setAccuracy(Float.parseFloat(pos.getString("hAccur")));
			}
			if (pos.has("provider") && !pos.isNull("provider")) {
				location.setProvider(pos.getString("provider"));
			}
			// The reading timestamp is in seconds, so a timestamp of 1500 becomes a fix time of
			// 1500000 ms.
			location.setTime(super.getTimestamp() * 1000l);
			return location;
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get location: " + e.getMessage());
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Fills max amount of SysInfo
	 */
	public final void fillSystemInfo(DeviceLocationInfo deviceInfo) {
		// getReadings hands back the stored object itself, so the puts below change it in place;
		// setReadings at the end matters when a new object was created here.
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null) {
			jsonRoot = new JSONObject();
		}

		try {
			jsonRoot.put("battery", DeviceLocationInfo.getBatteryLevel());
			jsonRoot.put("batteryState", DeviceLocationInfo.getChargingState());
			jsonRoot.put("signal", DeviceLocationInfo.getSignalStrength());
			jsonRoot.put("operator", deviceInfo.getOperatorLongName());
			jsonRoot.put("connState", DeviceLocationInfo.getNetworkState());
			String connType = DeviceLocationInfo.getNetworkType();
			jsonRoot.put("connType", connType);

			String lastActType = DeviceLocationInfo.getLastEvent();
			if (!TextUtils.isEmpty(lastActType)) {
				// Activity is added only when the last event lies within 120 seconds of the
				// reading time, or of now when the timestamp is 0 or less. With timestamp 1000 and
				// an event at 900000 ms (900 s) the gap is 100 and the activity is kept; an event
				// at 870000 ms gives 130 and it is dropped.
				int currTime = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
				int refTime = super.getTimestamp() > 0 ? super.getTimestamp() : currTime;
				long lastEventTime = DeviceLocationInfo.getLastEventTime();
				int diffTime = Math.abs(refTime - CommonUtils.longMillisToSeconds(lastEventTime));
				if (diffTime <= 120) {
					jsonRoot.put("detectedActType", lastActType);
					jsonRoot.put("detectedActConfidence", DeviceLocationInfo.getLastEventValue());
				}
			}
			// SSID and BSSID are added only for a connection type of "wifi", matched ignoring
			// case.
			if (connType != null && connType.equalsIgnoreCase("wifi")) {
				jsonRoot.put("wifiSSID", deviceInfo.getWifiSsid());
				jsonRoot.put("wifiMacAddress", deviceInfo.getWifiBssid());
			}
			// -1 marks an unknown cell id or area code; country and network codes are kept only
			// when positive.
			int cId = DeviceLocationInfo.getCellId();
			if (cId != -1) {
				jsonRoot.put("cid", cId);
			}

			int lac = DeviceLocationInfo.getLac();
			if (lac != -1) {
				jsonRoot.put("lac", lac);
			}

			int mcc = DeviceLocationInfo.getMcc();
			if (mcc > 0) {
				jsonRoot.put("mcc", mcc);
			}

			int mnc = DeviceLocationInfo.getMnc();
			if (mnc > 0) {
				jsonRoot.put("mnc", mnc);
			}

			// GPS state is stored as 0 or 1, not as a JSON boolean.
			if (!DeviceLocationInfo.isGpsEnabled()) {
				jsonRoot.put("gpsEnabled", (0));
			} else {
				jsonRoot.put("gpsEnabled", 1);
			}
			super.setReadings(jsonRoot);

		} catch (Exception e) {
			// A failure midway leaves the keys already put in the existing object.
			Logger.error(this.getClass().getName(), "Could not set SysInfo: " + e.getMessage());
		}
	}

	/**
	 * Returns null when there are no readings or no "batteryState" key.
	 */
	public final String getBatteryState() {
		JSONObject jsonRoot = super.getReadings();
		String batteryState = null;
		if (jsonRoot == null)
			return null;
		try {
			if (jsonRoot.has("batteryState")) {
				batteryState = jsonRoot.getString("batteryState");
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get battery state: " + e.getMessage());
		}
		return batteryState;
	}

	/**
	 * Sets the top-level "fromCheckin" key to 1, creating the readings object if needed.
	 */
	public final void markFromCheckin(int from) {
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null) {
			jsonRoot = new JSONObject();
		}
		try {
			jsonRoot.put("fromCheckin", 1);
			super.setReadings(jsonRoot);
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not set fromCheckin: " + e.getMessage());
		}
	}

	/**
	 * Stores "forced" as the string "true", not as a JSON boolean.
	 */
	public final void markForcedUpdate(boolean from) {
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null) {
			jsonRoot = new JSONObject();
		}
		try {
			jsonRoot.put("forced", "true");
			super.setReadings(jsonRoot);
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not set Force Update: " + e.getMessage());
		}
	}

	/**
	 * Visibility lives in the JSON under "visibility"; ReadingsDao copies it into its own column
	 * on save and back on load.
	 */
	public final void setVisibility(int visibility) {
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null) {
			jsonRoot = new JSONObject();
		}
		try {
			jsonRoot.put("visibility", visibility);
			super.setReadings(jsonRoot);
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not set readingVisibility: " + e.getMessage());
		}
	}

	/**
	 * Defaults to 1 when the key is absent or reading it throws, which includes the case of no
	 * readings at all.
	 */
	public final int getVisibility() {
		JSONObject jsonRoot = super.getReadings();
		int visibility = 1;
		try {
			if (jsonRoot.has("visibility")) {
				visibility = jsonRoot.getInt("visibility");
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get visibility: " + e.getMessage());
		}
		return visibility;
	}

	/**
	 * Sets the top-level "mockLocation" key to 0, creating the readings object if needed.
	 */
	public final void markMockLocation(int from) {
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null) {
			jsonRoot = new JSONObject();
		}
		try {
			jsonRoot.put("mockLocation", 0);
			super.setReadings(jsonRoot);
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not set mockLocation: " + e.getMessage());
		}
	}

	public final String getWifiSsid() {
		JSONObject jsonRoot = super.getReadings();
		String wifiSsid = null;
		if (jsonRoot == null)
			return null;
		try {
			if (jsonRoot.has("wifiSSID")) {
				wifiSsid = jsonRoot.getString("wifiSSID");
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get detected wifiSSI: " + e.getMessage());
		}
		return wifiSsid;
	}

	public final String getDetectedActivityType() {
		JSONObject jsonRoot = super.getReadings();
		String detectedActivity = null;
		if (jsonRoot == null)
			return null;
		try {
			if (jsonRoot.has("detectedActType")) {
				detectedActivity = jsonRoot.getString("detectedActType");
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get detected activity type: " + e.getMessage());
		}
		return detectedActivity;
	}

	/**
	 * Returns 0 when there are no readings or the key is absent.
	 */
	public final int getDetectedActivityConfidence() {
		JSONObject jsonRoot = super.getReadings();
		int detectedActivityConf = 0;
		if (jsonRoot == null)
			return 0;
		try {
			if (jsonRoot.has("detectedActConfidence")) {
				detectedActivityConf = jsonRoot.getInt("detectedActConfidence");
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get detected activity confidence: " + e.getMessage());
		}
		return detectedActivityConf;
	}

	/**
	 * Returns -1 when there are no readings, the key is absent or the value is not numeric;
	 * getDouble also accepts a numeric string.
	 */
	public final float getBattery() {
		JSONObject jsonRoot = super.getReadings();
		float battery = -1;
		if (jsonRoot == null)
			return -1.0f;
		try {
			if (jsonRoot.has("battery")) {
				battery = ((Double) jsonRoot.getDouble("battery")).floatValue();
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get battery: " + e.getMessage());
		}
		return battery;
	}

	/**
	 * Same defaults as getBattery: -1 when the value is absent or unreadable.
	 */
	public final float getSignal() {
		JSONObject jsonRoot = super.getReadings();
		float signal = -1;
		if (jsonRoot == null)
			return -1.0f;
		try {
			if (jsonRoot.has("signal")) {
				signal = ((Double) jsonRoot.getDouble("signal")).floatValue();
			}
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get signal: " + e.getMessage());
		}
		return signal;
	}

	/**
	 * Returns null when "pos" or its "translatedAddress" is missing; the missing-key exception is
	 * caught and logged.
	 */
	public final String getAddress() {
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null)
			return null;
		try {
			if (!jsonRoot.has("pos")) {
				return null;
			}
			JSONObject jsonPos = jsonRoot.getJSONObject("pos");
			return jsonPos.getString("translatedAddress");
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "ERROR getting address: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Replaces the whole "pos" object, so keys held only in the old one, such as
	 * "translatedAddress", are dropped.
	 */
	public final void setLocation(Location location) {
		JSONObject jsonRoot = super.getReadings();
		if (jsonRoot == null) {
			jsonRoot = new JSONObject();
		}
		try {
			JSONObject jsonPos = new JSONObject();
			JSONObject jsonLoc = new JSONObject();

			jsonLoc.put("lon", location.getLongitude());
			jsonLoc.put("lat", location.getLatitude());

			jsonPos.put("loc", jsonLoc);
			jsonPos.put("hSpeed", location.getSpeed());
			jsonPos.put("alt", location.getAltitude());
			// Horizontal and vertical accuracy both take the single Location accuracy, and only
			// when the fix has one.
			if (location.hasAccuracy()) {
				jsonPos.put("hAccur", location.getAccuracy());
				jsonPos.put("vAccur", location.getAccuracy());
			}
			String provider = location.getProvider();
			if (provider != null) {
				jsonPos.put("provider", provider);
			}

			jsonRoot.put("pos", jsonPos);
			super.setReadings(jsonRoot);

		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "ERROR adding location: " + e.getMessage());
		}
	}

}
