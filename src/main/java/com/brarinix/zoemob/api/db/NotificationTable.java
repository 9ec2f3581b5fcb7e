/*
 * Stores, queries, updates and prunes rows of the notifications table. Each write builds
 * ContentValues, from a whole Notification2 or from a single column, and goes through BaseDao's
 * saveRecord, updateWhere or deleteWhere. Reads go through queryFull and are turned into
 * Notification2 lists by readNotifications and readNotification. String arguments are escaped with
 * DatabaseUtils.sqlEscapeString before being placed in a selection, while numeric ids are
 * concatenated directly.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.brarinix.zoemob.api.data.providers.NotificationsContract;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationTable extends BaseDao {
    NotificationTable(Context ctx) {
        super(ctx);
        tableName = "notifications";
        notifyUri = (new NotificationsContract(ctx)).getContentUri();
    }

    public final long insertNotification(Notification2 notif) {
        // Fill in the row to be inserted into the table:
        ContentValues values = new ContentValues();
        values.put("_foreignId", notif.getForeignId());
        values.put("_companyForeignId", notif.getCompanyForeignId());
        values.put("_status", notif.getStatus());
        values.put("_timestamp", notif.getTimestamp());
        values.put("_syncTime", notif.getSyncTime());
        values.put("_cTime", notif.getCTime());
        values.put("_eventType", notif.getEventType());
        values.put("_where", notif.getWhere());
        // The JSON payload is stored as text and parsed back into a JSONObject in
        // readNotification.
        values.put("_jsonData", notif.getJsonData().toString());
        values.put("_viewed", notif.getViewed());

        // Insert it into the database.
        return super.saveRecord(values, notif.getRowId());
    }

    @Override
    public final void onEvent(int limit) {
        // Deletes every row whose _cTime is strictly below limit; a row whose _cTime equals limit
        // is kept.
        super.deleteWhere(" _cTime < " + limit, null);
    }

    /**
     * Returns this company's notifications with the given where value, newest _timestamp first
     * and, among equal timestamps, newest _syncTime first; for example rows (100, 5), (100, 9),
     * (200, 1) come back as (200, 1), (100, 9), (100, 5).
     */
    public final List<Notification2> findNotifications(String where, long companyId) {
        // String.valueOf turns a null where into the text "null", so the escaped value is always a
        // quoted string literal.
        String selection = "_where = " + DatabaseUtils.sqlEscapeString(String.valueOf(where)) +
                           " AND _companyForeignId = " + companyId;

        String order = "_timestamp"
                     + " DESC, "
                     + "_syncTime"
                     + " DESC";

        Cursor cursor = queryFull(null, selection, null, null, order, null);
        return readNotifications(cursor);
    }

    /**
     * Sets _syncTime on the rows that match both the event type and the foreign id and returns
     * updateWhere's result; null arguments become the text "null" through String.valueOf.
     */
    public final int updateSyncTime(String eventType, String foreignId, int syncTime) {
        String selection = "_eventType = "
                         + DatabaseUtils.sqlEscapeString(String.valueOf(eventType)) + " AND "
                         + "_foreignId = "
                         + DatabaseUtils.sqlEscapeString(String.valueOf(foreignId));
        ContentValues values = new ContentValues();
        values.put("_syncTime", syncTime);
        return updateWhere(values, selection);
    }

    /**
     * Only rows still at _viewed = 0 are updated, so a repeated call with the same arguments
     * changes nothing more.
     */
    public final void markViewed(String where, long companyId) {
        String selection = "_where = " + DatabaseUtils.sqlEscapeString(String.valueOf(where))
                + " AND _companyForeignId = " + companyId
                + " AND _viewed = 0";

        ContentValues values = new ContentValues();
        values.put("_viewed", 1);
        updateWhere(values, selection);
    }

    private List<Notification2> readNotifications(Cursor cursor) {
        List<Notification2> notifRecords = new ArrayList<Notification2>();
        // A null cursor gives an empty list; an empty cursor is closed and also gives an empty
        // list.
        if (cursor == null) {
            return notifRecords;
        }
        if (cursor.getCount() == 0) { // Check if our result was valid.
            cursor.close();
            return notifRecords;
        }
        cursor.moveToFirst(); // Let's read the first record.
        while (!cursor.isAfterLast()) {
            Notification2 notifRecord = readNotification(cursor);
            notifRecords.add(notifRecord);
            cursor.moveToNext();
        }
        cursor.close();
        return notifRecords;
    }

    /**
     * Reads the cursor's current row. The zero-count branch returns a blank record, but
     * readNotifications never calls this with an empty cursor.
     */
    private Notification2 readNotification(Cursor cursor) {
        Notification2 notifRecord = new Notification2();
        if (cursor.getCount() == 0) {
            return notifRecord;
        }

        notifRecord.setRowId(cursor.getLong(
                cursor.getColumnIndex("_id")));
        notifRecord.setSyncTime(cursor.getInt(
                cursor.getColumnIndex("_syncTime")));
        notifRecord.setCTime(cursor.getInt(
                cursor.getColumnIndex("_cTime")));
        notifRecord.setEventType(cursor.getString(
                cursor.getColumnIndex("_eventType")));
        notifRecord.setTimestamp(cursor.getInt(
                cursor.getColumnIndex("_timestamp")));
        notifRecord.setStatus(cursor.getString(
                cursor.getColumnIndex("_status")));
        notifRecord.setForeignId(cursor.getString(
                cursor.getColumnIndex("_foreignId")));
        notifRecord.setCompanyForeignId(cursor.getLong(
                cursor.getColumnIndex("_companyForeignId")));
        notifRecord.setWhere(cursor.getString(
                cursor.getColumnIndex("_where")));
        notifRecord.setViewed(cursor.getInt(
                cursor.getColumnIndex("_viewed")));

        try {
            JSONObject jData = new JSONObject(cursor.getString(
                    cursor.getColumnIndex("_jsonData")));

            notifRecord.setJsonData(jData);
        } catch (JSONException e) {
            // On a parse failure the warning is logged and jsonData keeps its null default, so the
            // record is still returned.
            Logger.warning(this.getClass().getName(),
                    "Could not convert string to json data: " + e.getMessage());
        }
        return notifRecord;
    }

}
