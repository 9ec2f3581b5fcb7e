package com.brarinix.zoemob.api.db;

import org.json.JSONObject;

/**
 * Plain holder for a device row. An id of 0 means not stored yet, which DeviceDao.save relies
 * on when it checks for an id above 0.
 */
class DeviceBase extends EntityBase {

	private long id = 0;
	private String status = null;
	private String deviceId = null;
	private JSONObject jsonData; // config data in json format
	private int syncTime;

	/**
	 * @category Getters and Setters
	 */
	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public JSONObject getJsonData() {
		return this.jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

	public int getSyncTime() {
		return this.syncTime;
	}

	public void setSyncTime(int syncTime) {
		this.syncTime = syncTime;
	}
}
