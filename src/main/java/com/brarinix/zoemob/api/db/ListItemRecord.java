/*
 * Plain holder for one list item's row id, list id, foreign id, status, code and title, each read
 * and written through a final getter and setter. The three ids start at -1 and the strings at
 * null, so a field that was never set can be told apart from a stored value.
 */
package com.brarinix.zoemob.api.db;

public class ListItemRecord {
    private long rowId = -1;
    private long listId = -1;
    private long foreignId = -1;
    private String status = null;
    private String code = null;
    private String title = null;
    private Float value = null;

    public final long getRowId() {
        return rowId;
    }

    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public final long getListId() {
        return listId;
    }

    public final void setListId(long listId) {
        this.listId = listId;
    }

    public final long getForeignId() {
        return foreignId;
    }

    public final void setForeignId(long foreignId) {
        this.foreignId = foreignId;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getCode() {
        return code;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
