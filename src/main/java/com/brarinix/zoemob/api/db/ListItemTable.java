/*
 * Reads and writes rows of the list_items table through BaseDao. insertItem maps a ListItem's
 * fields onto columns and hands them with the item's id to saveRecord. findItemsByListId runs a
 * where-query on _listId and turns each cursor row into a ListItem with readItem, which applies
 * the reverse mapping. Both directions name the same columns, so a column added on one side needs
 * the other too.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class ListItemTable extends BaseDao {
    ListItemTable(Context ctx) {
        super(ctx);
        tableName = "list_items";
    }

    public final long insertItem(ListItem item) {
        ContentValues values = new ContentValues();
        values.put("_listId", item.getListId());
        values.put("_foreignId", item.getForeignId());
        // The item's other id is stored in _listForeignId, and readItem puts that column back
        // through setOtherId.
        values.put("_listForeignId", item.getOtherId());
        values.put("_status", item.getStatus());
        values.put("_code", item.getCode());
        values.put("_title", item.getTitle());
        values.put("_desc", item.getDesc());
        values.put("_value", item.getValue());
        return saveRecord(values, item.getId());
    }

    public final List<ListItem> findItemsByListId(long id) {
        List<ListItem> recordList = new ArrayList<ListItem>();
        Cursor cursor = queryWhere("_listId = " + id);
        // A null cursor or one with no rows both give an empty, non-null list, and any cursor that
        // exists is closed before returning.
        if (cursor == null) {
            return recordList;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return recordList;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ListItem itemRecord = readItem(cursor);

            recordList.add(itemRecord);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return recordList;
    }

    /**
     * Reads the cursor's current row, so the caller positions the cursor first. It returns null
     * only for a null or empty cursor, which findItemsByListId already rules out.
     */
    private ListItem readItem(Cursor cursor) {
        ListItem itemRecord = null;
        if (cursor != null && cursor.getCount() > 0) {
            itemRecord = new ListItem();
            itemRecord.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            itemRecord.setListId(cursor.getLong(cursor.getColumnIndex("_listId")));
            itemRecord.setForeignId(cursor.getLong(cursor.getColumnIndex("_foreignId")));
            itemRecord.setOtherId(cursor.getLong(cursor.getColumnIndex("_listForeignId")));
            itemRecord.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
            itemRecord.setCode(cursor.getString(cursor.getColumnIndex("_code")));
            itemRecord.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
            itemRecord.setDesc(cursor.getString(cursor.getColumnIndex("_desc")));
            itemRecord.setValue(cursor.getFloat(cursor.getColumnIndex("_value")));
        }
        return itemRecord;
    }
}
