/*
 * Stores and reads completed customer visits in one local table, turning each row to and from a
 * CustomerVisitInfo. insertVisit writes every field into a ContentValues and hands it to
 * saveRecord with the visit's id, and cursorToVisit reads the same columns back by name. The
 * lookups build a plain SQL where clause from numeric arguments and a sync-where flag, which is 0
 * for the app-user queries and 1 for the customer query. Each lookup closes its cursor before
 * returning. On a null or empty cursor, single-row lookups return null and list lookups return an
 * empty list.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class AccomplishedVisitTable extends BaseDao {

    /**
     * Package-private, so instances are built from inside this package; the table name is set here
     * before any query method can run.
     */
    AccomplishedVisitTable(final Context context) {
        super(context);
        tableName = getHelper().TABLE_ACCOMPLISHED_VISIT;
    }

    /**
     * Insert a new Visit.
     *
     * @param item
     *            to be inserted
     */
    public final long insertVisit(final CustomerVisitInfo item) {
        // The column mapping here must match cursorToVisit field for field. Created time goes into
        // the account-id column and updated time into the app-user column, and they are read back
        // from those same columns, so changing only one side breaks the round trip.
        final ContentValues values = new ContentValues();
        values.put(getHelper().COLUMN_CUSTOMER_ID, item.getCustomerId());
        values.put(getHelper().COLUMN_ACCOUNT_ID, item.getCreatedTime());
        values.put(getHelper().COLUMN_APP_USER_ID, item.getUpdatedTime());
        values.put(getHelper().COLUMN_ACCOMPLISHED_VISIT_ID, item.getAccomplishedVisitId());
        values.put(getHelper().COLUMN_PAYLOAD, item.getPayload());
        values.put(getHelper().COLUMN_START_TIME, item.getStartTime());
        values.put(getHelper().COLUMN_END_TIME, item.getEndTime());
        values.put(getHelper().COLUMN_SYNC_WHERE, item.getVisitFlags());
        values.put(getHelper().COLUMN_OCCUR_START_TIME, item.getOccurStartTime());
        values.put(getHelper().COLUMN_OCCUR_END_TIME, item.getOccurEndTime());
        values.put(getHelper().COLUMN_PROFF_NAME, item.getProffName());
        values.put(getHelper().COLUMN_PROFF_CATEGORY, item.getProffCategory());
        values.put(getHelper().COLUMN_QUIZZES_PAYLOAD, item.getQuizzes());
        values.put(getHelper().COLUMN_CUSTOMER_PAYLOAD, item.getCustomerPayload());
        values.put(getHelper().COLUMN_APP_USER_PAYLOAD, item.getAppUserPayload());
        values.put(getHelper().COLUMN_TASKS_PAYLOAD, item.getTasksPayload());
        values.put(getHelper().COLUMN_ARRIVAL_PAYLOAD, item.getArrivalPayload());
        values.put(getHelper().COLUMN_START_PAYLOAD, item.getStartPayload());
        values.put(getHelper().COLUMN_FINISH_PAYLOAD, item.getFinishPayload());
        values.put(getHelper().COLUMN_DST_OFFSET, item.getDstOffset());
        // The row id from the item is passed through to saveRecord, and whatever long it returns
        // goes back to the caller unchanged.
        return saveRecord(values, item.getId());
    }

    /**
     * Returns the start time of the pending (sync-where 0) visit that started first when
     * isFirstVisit is true, and last otherwise. Returns null when no row matches or the query
     * yields no cursor.
     */
    public final Integer findBoundaryVisitStartTime(final boolean isFirstVisit, final long appUserId) {
        // The ids are numeric, so they are concatenated straight into the SQL with no quoting.
        String where = getHelper().COLUMN_APP_USER_ID + " = " + appUserId;
        where += " AND " + getHelper().COLUMN_SYNC_WHERE + " = 0";
        // The limit "1" with start-time ordering picks the boundary row: for start times 300, 100
        // and 200, isFirstVisit true sorts ascending and yields 100, and false sorts descending
        // and yields 300.
        final Cursor cursor = queryFull(null, where, null, null, getHelper().COLUMN_START_TIME + (isFirstVisit ? " asc" : " desc"), "1");

        if (cursor == null) {
            return null;
        }
        // The empty cursor is closed before returning null, so callers must handle null for both
        // "no cursor" and "no match".
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        final CustomerVisitInfo requestedVisit = cursorToVisit(cursor);

        cursor.close();
        // The int start time is autoboxed into the Integer return value.
        return requestedVisit.getStartTime();
    }

    /**
     * Gets all visits of an AppUser whose sync where value is 0, newest first.
     *
     * @param appUserId
     *            - the id of the AppUser
     * @return - a list of the AppUser's visits whose sync where value is 0
     */
    public final List<CustomerVisitInfo> getPendingVisits(final long appUserId) {

        final List<CustomerVisitInfo> items = new ArrayList<CustomerVisitInfo>();

        // Same pending filter as the boundary lookup, but with no row limit and ordered by the
        // accomplished-visit column, highest value first.
        String where = getHelper().COLUMN_APP_USER_ID + " = " + appUserId;
        where += " AND " + getHelper().COLUMN_SYNC_WHERE + " = 0";
        final Cursor cursor = queryFull(null, where, null, null, getHelper().COLUMN_ACCOMPLISHED_VISIT_ID + " desc", null);

        // A list is always returned, never null, so callers can iterate without a null check.
        if (cursor == null) {
            return items;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return items;
        }

        // cursorToVisit reads the current row, so the cursor must be advanced after each add or
        // the loop never ends.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final CustomerVisitInfo retrievedItem = cursorToVisit(cursor);
            items.add(retrievedItem);
            cursor.moveToNext();
        }

        cursor.close();
        return items;
    }

    /**
     * Gets the visits of an AppUser whose sync where value is 0 and whose start
     * time lies within the given range.
     *
     * @param appUserId
     *            - the id of the AppUser
     * @return - a list of the visits whose start time lies within the range
     */
    public final List<CustomerVisitInfo> getVisitsInRange(final long appUserId, final int fromTime, final int toTime) {

        final List<CustomerVisitInfo> items = new ArrayList<CustomerVisitInfo>();

        // Both bounds are inclusive. With fromTime 100 and toTime 200, visits starting at 100 or
        // 200 are included, and fromTime greater than toTime matches nothing.
        String where = getHelper().COLUMN_APP_USER_ID + " = " + appUserId;
        where += " AND " + getHelper().COLUMN_START_TIME + " >= " + fromTime;
        where += " AND " + getHelper().COLUMN_START_TIME + " <= " + toTime;
        where += " AND " + getHelper().COLUMN_SYNC_WHERE + " = 0";
        final Cursor cursor = queryFull(null, where, null, null, getHelper().COLUMN_ACCOMPLISHED_VISIT_ID + " desc", null);

        if (cursor == null) {
            return items;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return items;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final CustomerVisitInfo retrievedItem = cursorToVisit(cursor);
            items.add(retrievedItem);
            cursor.moveToNext();
        }

        cursor.close();
        return items;
    }

    /**
     * @param customerId
     *            - the id of the customer
     * @return - a list of all synced visits for a certain customer
     */
    public final List<CustomerVisitInfo> getSyncedVisitsForCustomer(final long customerId) {

        final List<CustomerVisitInfo> visits = new ArrayList<CustomerVisitInfo>();

        // This lookup filters on the customer column and on sync-where 1, unlike the other
        // lookups, which use the app-user column and sync-where 0.
        String where = getHelper().COLUMN_CUSTOMER_ID + " = " + customerId;
        where += " AND " + getHelper().COLUMN_SYNC_WHERE + " = 1";
        final Cursor cursor = queryFull(null, where, null, null, getHelper().COLUMN_ACCOMPLISHED_VISIT_ID + " desc", null);

        if (cursor == null) {
            return visits;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            return visits;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final CustomerVisitInfo retrievedVisit = cursorToVisit(cursor);
            visits.add(retrievedVisit);
            cursor.moveToNext();
        }

        cursor.close();
        return visits;
    }


    public final CustomerVisitInfo getVisitByVisitId(final long visitId) {
        // No ordering or limit is given, so if several rows share the visit id, only the single
        // row cursorToVisit reads is returned.
        final Cursor cursor = queryWhere(getHelper().COLUMN_ACCOMPLISHED_VISIT_ID + " = " + visitId);

        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }

        final CustomerVisitInfo requestedVisit = cursorToVisit(cursor);

        cursor.close();
        return requestedVisit;
    }

    /**
     * Translates from database cursor to CustomerVisitInfo object
     *
     * @param cursor
     *            - the target cursor to translate
     * @return - a parsed CustomerVisitInfo from the cursor
     */
    private CustomerVisitInfo cursorToVisit(final Cursor cursor) {
        // On an empty cursor a blank visit with default field values comes back. The public
        // lookups check the count first, so this guard only matters for other callers.
        final CustomerVisitInfo visit = new CustomerVisitInfo();
        if (cursor.getCount() == 0) {
            return visit;
        }
        // Columns are looked up by name, so the query's column order does not matter; queryFull is
        // called with null columns, which requests every column.
        visit.setId(cursor.getLong(cursor.getColumnIndex(getHelper().COLUMN_ID)));
        visit.setCustomerId(cursor.getLong(cursor.getColumnIndex(getHelper().COLUMN_CUSTOMER_ID)));
        visit.setCreatedTime(cursor.getLong(cursor.getColumnIndex(getHelper().COLUMN_ACCOUNT_ID)));
        visit.setUpdatedTime(cursor.getLong(cursor.getColumnIndex(getHelper().COLUMN_APP_USER_ID)));
        visit.setAccomplishedVisitId(cursor.getLong(cursor.getColumnIndex(getHelper().COLUMN_ACCOMPLISHED_VISIT_ID)));
        visit.setVisitFlags(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_SYNC_WHERE)));

        // The time fields and the dst offset are read as int, while the ids and the
        // created/updated times are read as long.
        visit.setStartTime(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_START_TIME)));
        visit.setEndTime(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_END_TIME)));
        visit.setOccurStartTime(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_OCCUR_START_TIME)));
        visit.setOccurEndTime(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_OCCUR_END_TIME)));

        // The text fields are copied back as raw strings; the payload columns are not parsed here.
        visit.setProffName(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_PROFF_NAME)));
        visit.setProffCategory(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_PROFF_CATEGORY)));
        visit.setQuizzes(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_QUIZZES_PAYLOAD)));
        visit.setAppUserPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_APP_USER_PAYLOAD)));
        visit.setCustomerPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_CUSTOMER_PAYLOAD)));
        visit.setTasksPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_TASKS_PAYLOAD)));
        visit.setArrivalPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_ARRIVAL_PAYLOAD)));
        visit.setStartPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_START_PAYLOAD)));
        visit.setFinishPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_FINISH_PAYLOAD)));
        visit.setPayload(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_PAYLOAD)));
        visit.setDstOffset(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_DST_OFFSET)));
        return visit;
    }
}
