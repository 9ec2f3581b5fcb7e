/*
 * ReadingDto holds one reading's row fields plus its JSON payload, which Reading2 reads and edits
 * through getReadings and setReadings. getReadings returns the stored object itself, so changes
 * made to it are seen by later calls. Reading2 and ReadingsDao treat timestamp and cTime as
 * seconds.
 */
package com.brarinix.zoemob.api.db;

import org.json.JSONObject;

public class ReadingDto extends EntityBase {

    public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getCTime() {
		return cTime;
	}

	public void setCTime(int cTime) {
		this.cTime = cTime;
	}

	public JSONObject getReadings() {
		return readings;
	}

	public void setReadings(JSONObject readings) {
		this.readings = readings;
	}

	private long id = 0;
	private String status = null;
	private String deviceId = null;
	private int timestamp = 0;
	private int cTime = 0;
	private JSONObject readings;
	/**
	 * Printed by toString; Reading2's visibility accessors work on the JSON key instead.
	 */
	private int visibility = 1;

	@Override
	public String toString() {
		return "ReadingDTO{" +
				"id=" + id +
				", status='" + status + '\'' +
				", deviceId='" + deviceId + '\'' +
				", timestamp=" + timestamp +
				", cTime=" + cTime +
				", readings=" + readings +
				", visibility=" + visibility +
				'}';
	}
}
