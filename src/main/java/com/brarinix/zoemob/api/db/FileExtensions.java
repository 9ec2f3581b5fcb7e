/*
 * Holds the jpg, png, webp and ogg extension names as shared static strings, and extends MediaFile
 * with fields for a file waiting to upload: status, sync time, type, reading, description and
 * storage key, each with a plain getter and setter.
 */
package com.brarinix.zoemob.api.db;

public final class FileExtensions extends MediaFile {

	public static String jpgExtension = "jpg";
	public static String pngExtension = "png";
	public static String webpExtension = "webp";
	public static String oggExtension = "ogg";

	/**
	 * Upload state of a file waiting to go to S3 (a files row); s3Key is where it goes.
	 */
	private String status = null;
	/**
	 * Sync time starts at 0 and the text fields at null until set; the inherited id starts at -1.
	 */
	private int syncTime = 0;
	private String type = null;
	private String reading = null;
	private String desc = null;
	private String s3Key = null;

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final int getSyncTime() {
		return syncTime;
	}

	public final void setSyncTime(int syncTime) {
		this.syncTime = syncTime;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final String getReading() {
		return reading;
	}

	public final void setReading(String reading) {
		this.reading = reading;
	}

	public final String getDesc() {
		return desc;
	}

	public final void setDesc(String desc) {
		this.desc = desc;
	}

	public final String getS3Key() {
		return s3Key;
	}

	public final void setS3Key(String s3Key) {
		this.s3Key = s3Key;
	}
}
