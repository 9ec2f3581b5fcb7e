package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Performs CRUD operations on the local contacts table.
 *
 */
public final class ContactDao extends BaseDao {

    public ContactDao(final Context context) {
        super(context);
        tableName = "contacts";
    }

    /**
     * Inserts a contact record in the local database
     *
     * @param contact The contact to persist
     * @return the result of the insert
     */
    public long insertContact(Contact2 contact) {
        // Always inserts with no lookup, so inserting the same contact twice stores two rows.
        ContentValues values = new ContentValues();
        values.put("_customerForeignId", contact.getCustomerForeignId());
        values.put("_contactForeignId", contact.getContactForeignId());
        values.put("_name", contact.getName());
        values.put("_jobTitle", contact.getJobTitle());
        values.put("_birthday", contact.getBirthday());
        return insert(values);
    }

    /**
     * Queries all contact records associated to the specified customer.
     *
     * @param customerId The customer id
     * @return a cursor over the matching records
     */
    public Cursor queryByCustomerId(long customerId) {
        // The caller must close the returned cursor.
        String where = "_customerForeignId" + "=" + customerId;
        return query(null, where, null, null, null);
    }

    /**
     * Deletes the contact methods associated to the specified customer.
     */
    public static int deleteByCustomerId(long customerId) {
        // Removes rows from contact_methods, not contacts, and returns the count that delete
        // reports. Because the method is static, it uses appContext rather than an instance
        // context.
        ContactMethodDao cmd = new ContactMethodDao(appContext);
        cmd.open();
        return cmd.deleteWhere("_customerForeignId = " + customerId, null);
    }

}
