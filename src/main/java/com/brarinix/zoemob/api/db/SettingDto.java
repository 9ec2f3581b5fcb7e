/*
 * Key-value pair with a row id; SettingsDao uses id 0 with null key and value as a blank setting
 * when no row is found.
 */
package com.brarinix.zoemob.api.db;

class SettingDto extends EntityBase {
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	private long id = 0;
	private String key = null;
	private String value = null;

}
