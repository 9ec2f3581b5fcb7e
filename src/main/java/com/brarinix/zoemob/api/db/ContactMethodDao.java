package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Performs CRUD operations on the local contact methods table.
 *
 */
public final class ContactMethodDao extends BaseDao {

    public ContactMethodDao(final Context context) {
        super(context);
        tableName = "contact_methods";
    }

    /**
     * Inserts a contact method in the local database
     *
     * @param contactMethod The contact method to persist
     * @return the result of the insert
     */
    public long insertContactMethod(ContactMethod contactMethod) {
        // Always adds a row, and _id is not written here. Callers replacing a contact's methods
        // delete the old rows first.
        ContentValues values = new ContentValues();
        values.put("_contactForeignId", contactMethod.getContactForeignId());
        values.put("_customerForeignId", contactMethod.getCustomerForeignId());
        values.put("_type", contactMethod.getType());
        values.put("_value", contactMethod.getValue());
        return insert(values);
    }


    /**
     * Queries all contact methods of a given contact
     *
     * @param contactId The contact foreign id
     * @return a cursor over the matching records
     */
    public Cursor queryByContactId(long contactId) {
        // Matches on the contact's foreign ID. The caller must close the returned cursor.
        String where = "_contactForeignId = " + contactId;
        return query(null, where, null, null, null);
    }
}
