/*
 * Holds the fields of one contact: a local id, customer and contact foreign ids, and name, job
 * title and birthday text, each with a plain getter and setter. ContactDao.insertContact writes
 * every field except id to the contacts table.
 */
package com.brarinix.zoemob.api.db;

/**
 * Fields for a contact row. IDs are -1 until set. Contact2 uses contactForeignId and
 * customerForeignId to find and tag its contact methods.
 */
public class ContactBase extends EntityBase {

	/**
	 * ContactDao.insertContact does not write this; it changes only through setId.
	 */
	private long id = -1;
	private long customerForeignId = -1;
	private long contactForeignId = -1;
	private String name = null;
	private String jobTitle = null;
	/**
	 * Stored as a plain string with no format check here.
	 */
	private String birthday = null;

	public final void setId(long id) {
		this.id = id;
	}

	public final long getId() {
		return id;
	}

	public final long getCustomerForeignId() {
		return customerForeignId;
	}

	public final void setCustomerForeignId(long customerForeignId) {
		this.customerForeignId = customerForeignId;
	}

	public final long getContactForeignId() {
		return contactForeignId;
	}

	public final void setContactForeignId(long contactForeignId) {
		this.contactForeignId = contactForeignId;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getJobTitle() {
		return jobTitle;
	}

	public final void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public final String getBirthday() {
		return birthday;
	}

	public final void setBirthday(String birthday) {
		this.birthday = birthday;
	}
}
