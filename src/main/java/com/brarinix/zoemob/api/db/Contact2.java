package com.brarinix.zoemob.api.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact together with its contact methods stored in the local database
 */
public final class Contact2 extends ContactBase {

	/**
	 * Starts empty and is replaced, not appended to, by loadContactMethods.
	 */
	private List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();

	/**
	 * Attempts to load contact methods from the local database
	 * 
	 * @param context
	 *            The Application context
	 * @return the loaded contact methods, or the previous list if context is null
	 */
	public final List<ContactMethod> loadContactMethods(Context context) {

		// Without a context nothing is queried, and the current list is returned unchanged.
		if (context == null) {
			return contactMethods;
		}

		ContactMethodDao contactMethodDao = new ContactMethodDao(context);
		contactMethodDao.open();
		long contactForeignId = this.getContactForeignId();
		List<ContactMethod> loaded = new ArrayList<ContactMethod>();
		// Matched on this contact's foreign ID, not its local ID.
		Cursor cursor = contactMethodDao.queryByContactId(contactForeignId);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ContactMethod contactMethod = new ContactMethod();
					contactMethod.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					contactMethod.setContactForeignId(cursor.getLong(cursor.getColumnIndex("_contactForeignId")));
					contactMethod.setCustomerForeignId(cursor.getLong(cursor.getColumnIndex("_customerForeignId")));
					contactMethod.setType(cursor.getString(cursor.getColumnIndex("_type")));
					contactMethod.setValue(cursor.getString(cursor.getColumnIndex("_value")));
					loaded.add(contactMethod);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		// A null cursor still replaces the list with an empty one.
		contactMethods = loaded;

		return contactMethods;
	}

	/**
	 * Replaces the stored contact methods of this contact with the given list
	 * 
	 * @param context The Application context
	 */
	public final void saveContactMethods(Context context, List<ContactMethod> contactMethodsList) {

		if (context == null) {
			return;
		}

		// An empty list leaves the stored methods untouched, so it cannot be used to clear them.
		if (contactMethodsList.size() <= 0) {
			return;
		}

		ContactMethodDao contactMethodDao = new ContactMethodDao(context);
		contactMethodDao.open();
		long contactForeignId = this.getContactForeignId();
		// All stored methods of this contact are deleted before inserting, so the given list
		// replaces them.
		contactMethodDao.deleteWhere("_contactForeignId = " + contactForeignId, null);
		
		for (ContactMethod contactMethod : contactMethodsList) {
			// The caller's objects are changed to point at this contact and its customer.
			contactMethod.setContactForeignId(this.getContactForeignId());
			contactMethod.setCustomerForeignId(this.getCustomerForeignId());
			contactMethodDao.insertContactMethod(contactMethod);
		}
	}
}
