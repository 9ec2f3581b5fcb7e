/*
 * Fields of one contact_methods row: local id, contact and customer foreign ids, a type and a
 * value. IDs start at -1; Contact2.saveContactMethods overwrites both foreign ids with its own
 * before each insert.
 */
package com.brarinix.zoemob.api.db;

public class ContactMethodBase {

    private long id = -1;
    private long contactForeignId = -1;
    private long customerForeignId = -1;
    /**
     * Type and value are kept as plain strings with no checks here.
     */
    private String type = null;
    private String value = null;

    public final void setId(long id) {
        this.id = id;
    }

    public final long getContactForeignId() {
        return contactForeignId;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setContactForeignId(long contactForeignId) {
        this.contactForeignId = contactForeignId;
    }

    public final long getCustomerForeignId() {
        return customerForeignId;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final void setCustomerForeignId(long customerForeignId) {
        this.customerForeignId = customerForeignId;
    }

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }
}
