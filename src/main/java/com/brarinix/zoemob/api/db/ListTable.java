/*
 * Saves and looks up rows of the list table, matching an incoming ListItemLoader to an existing
 * row by foreign id before writing. saveList may overwrite the loader's row id with the stored
 * one, then passes the column values and that row id to saveRecord. readList maps the same columns
 * back onto a new loader.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class ListTable extends BaseDao {

    ListTable(Context ctx) {
        super(ctx);
        tableName = "list";
    }

    public final long saveList(ListItemLoader list) {
        if (list == null) {
            return -1;
        }
        // A negative foreign id skips all matching and saves with whatever row id the loader
        // already holds.
        if (list.getForeignId() >= 0) {
            ListItemLoader storedList = findListByForeignId(list.getForeignId());
            // Copies the stored row id onto the loader, so the save below is given that row's id.
            if (storedList != null) {
                list.setRowId(storedList.getRowId());
            }

            // With no foreign-id match but a row id set, the row at that id is read, and if it has
            // a non-negative foreign id the lookup by the loader's foreign id is run again.
            if (storedList == null && list.getRowId() >= 0) {
                Cursor cursor = queryById(list.getRowId());
                if (cursor != null && cursor.getCount() > 0) {
                    storedList = readList(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (storedList != null && storedList.getForeignId() >= 0) {
                    storedList = findListByForeignId(list.getForeignId());
                    if (storedList != null) {
                        list.setRowId(storedList.getRowId());
                    }
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("_foreignId", list.getForeignId());
        // The loader's list id goes to _accountId and its code to _desc; readList reads these
        // columns back in the same pairing.
        values.put("_accountId", list.getListId());
        values.put("_status", list.getStatus());
        values.put("_title", list.getTitle());
        values.put("_desc", list.getCode());
        return saveRecord(values, list.getRowId());
    }

    public final ListItemLoader findListByForeignId(long foreignId) {
        Cursor cursor = queryWhere("_foreignId = " + foreignId);
        ListItemLoader item = null;
        // Returns null when no row has this foreign id; the cursor is closed either way.
        if (cursor != null && cursor.getCount() > 0) {
            item = readList(cursor);
        }
        if (cursor != null) { // Close the cursor, we are done with it.
            cursor.close();
        }
        return item;
    }
    private ListItemLoader readList(Cursor cursor) {
        ListItemLoader item = null;
        if (cursor != null && cursor.getCount() > 0) {
            item = new ListItemLoader();
            item.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setForeignId(cursor.getLong(cursor.getColumnIndex("_foreignId")));
            item.setListId(cursor.getLong(cursor.getColumnIndex("_accountId")));
            item.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
            item.setCode(cursor.getString(cursor.getColumnIndex("_desc")));
        }
        return item;
    }

}
