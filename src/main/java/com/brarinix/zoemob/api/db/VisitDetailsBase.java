/*
 * Pairs a Visit with its CustomerInfo and can fill both from one cursor row that carries visit and
 * customer columns side by side. loadFromCursor reads the cursor's current row into a fresh Visit.
 * When that visit has a non-negative customer foreign id, it also reads the row into a fresh
 * CustomerInfo, and otherwise it sets customer to null. The setters let callers supply either
 * object directly instead.
 */
package com.brarinix.zoemob.api.db;

import android.database.Cursor;

/**
 * Wrapper class for visit and related details (all parts)
 */

class VisitDetailsBase extends EntityBase {
    private Visit visit = null;          // visit
    private CustomerInfo customer = null;   // visit related customer

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public void setCustomer(CustomerInfo customer) {
        this.customer = customer;
    }

    public Visit getVisit() {
        return visit;
    }

    public CustomerInfo getCustomer() {
        return customer;
    }

    /**
     * The cursor is not moved, so the caller must position it on a row first. A null or empty
     * cursor leaves both fields as they were, and each successful call replaces visit with a new
     * object rather than updating the old one.
     */
    public void loadFromCursor(Cursor cursor) {
        if (cursor != null  &&  cursor.getCount() > 0) {
            // The row's own _id becomes the visit's row id, and _pStatus holds the visit status.
            visit = new Visit();
            visit.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            visit.setPlannedVisitForeignId(cursor.getLong(cursor.getColumnIndex("_plannedVisitForeignId")));
            visit.setAccomplishedId(cursor.getLong(cursor.getColumnIndex("_accomplishedId")));
            visit.setCustomerForeignId(cursor.getLong(cursor.getColumnIndex("_customerForeignId")));
            visit.setCompanyForeignId(cursor.getLong(cursor.getColumnIndex("_companyForeignId")));
            visit.setStartTime(cursor.getInt(cursor.getColumnIndex("_startTime")));
            visit.setEndTime(cursor.getInt(cursor.getColumnIndex("_endTime")));
            visit.setCheckinTime(cursor.getInt(cursor.getColumnIndex("_checkinTime")));
            visit.setCheckoutTime(cursor.getInt(cursor.getColumnIndex("_checkoutTime")));
            visit.setDuration(cursor.getInt(cursor.getColumnIndex("_duration")));
            visit.setPayload(cursor.getString(cursor.getColumnIndex("_payload")));
            visit.setPStatus(cursor.getString(cursor.getColumnIndex("_pStatus")));
            visit.setSyncStatus(cursor.getString(cursor.getColumnIndex("_syncStatus")));
            visit.setWaitTime(cursor.getInt(cursor.getColumnIndex("_waitTime")));
            visit.setIsWaiting(cursor.getInt(cursor.getColumnIndex("_isWaiting")));
            visit.setWaitLastNotif(cursor.getInt(cursor.getColumnIndex("_waitLastNotif")));
            visit.setUserPayload(cursor.getString(cursor.getColumnIndex("_userPayload")));
            visit.setDstOffset(cursor.getInt(cursor.getColumnIndex("_dstOffset")));

            // A negative customer foreign id means no customer, and then customer is cleared.
            customer = null;
            // Customer values come from the same row, with the customer's row id in _customerId
            // and its status in _cStatus, which keeps them apart from the visit's _id and
            // _pStatus.
            if (visit.getCustomerForeignId() >= 0) {
                // visit customer details
                customer = new CustomerInfo();
                customer.setId(cursor.getLong(cursor.getColumnIndex("_customerId")));
                // The foreign id is copied from the visit rather than read from a separate
                // customer column, so the two always agree.
                customer.setForeignId(visit.getCustomerForeignId());

                customer.setName(cursor.getString(cursor.getColumnIndex("_name")));
                customer.setStatus(cursor.getString(cursor.getColumnIndex("_cStatus")));
                customer.setAddress(cursor.getString(cursor.getColumnIndex("_address")));
                customer.setAddressArea(cursor.getString(cursor.getColumnIndex("_addrArea")));
                customer.setAddressCity(cursor.getString(cursor.getColumnIndex("_addrCity")));
                customer.setAddressComp(cursor.getString(cursor.getColumnIndex("_addrComp")));
                customer.setAddressCountry(cursor.getString(cursor.getColumnIndex("_addrCountry")));
                customer.setAddressCountryCode(cursor.getString(cursor.getColumnIndex("_addrCountryCode")));
                customer.setAddressNumber(cursor.getString(cursor.getColumnIndex("_addrNumber")));
                customer.setAddressState(cursor.getString(cursor.getColumnIndex("_addrState")));
                customer.setAddressZipCode(cursor.getString(cursor.getColumnIndex("_addrZipCode")));
                customer.setLocationLatitude(cursor.getString(cursor.getColumnIndex("_locLatitude")));
                customer.setLocationLongitude(cursor.getString(cursor.getColumnIndex("_locLongitude")));
                customer.setWeight(cursor.getInt(cursor.getColumnIndex("_weight")));
                customer.setForeignCode(cursor.getString(cursor.getColumnIndex("_foreignCode")));
                customer.setExtraFields(cursor.getString(cursor.getColumnIndex("_extraFields")));
            }
        }
    }
}
