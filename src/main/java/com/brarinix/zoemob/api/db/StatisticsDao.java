package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs CRUD operations on the local statistics table.
 */
public final class StatisticsDao extends BaseDao {

    public StatisticsDao(final Context context) {
        super(context);
        tableName = "statistics";
    }

    public final long insertRecord(final SyncRecord record) {
        final ContentValues cv = new ContentValues();
        cv.put("_timestamp", record.getTimestamp());
        cv.put("_status", record.getStatus());
        cv.put("_event", record.getEvent());
        cv.put("_action", record.getAction());
        cv.put("_from", record.getFrom());
        cv.put("_content", record.getContent());
        return saveRecord(cv, record.getId());
    }

    /**
     * The records with the given status, oldest first. The list is empty, never null.
     */
    public final List<Record> findByStatus(final String status) {
        final List<Record> records = new ArrayList<Record>();
        final Cursor cursor = getHelper().getWritableDatabase().query(tableName, null, "_status = ?",
                new String[]{status}, null, null, getHelper().KEY_ROWID + " asc");
        while (cursor.moveToNext()) {
            final Record record = new Record();
            record.setId(cursor.getLong(cursor.getColumnIndex(getHelper().KEY_ROWID)));
            record.setTimestamp(cursor.getString(cursor.getColumnIndex("_timestamp")));
            record.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
            record.setEvent(cursor.getString(cursor.getColumnIndex("_event")));
            record.setAction(cursor.getString(cursor.getColumnIndex("_action")));
            record.setFrom(cursor.getString(cursor.getColumnIndex("_from")));
            record.setContent(cursor.getString(cursor.getColumnIndex("_content")));
            records.add(record);
        }
        cursor.close();
        return records;
    }
}
