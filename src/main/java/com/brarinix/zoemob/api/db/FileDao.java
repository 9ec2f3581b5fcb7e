/*
 * Stores FileExtensions records in the files table through BaseDao's query and save helpers. save
 * turns a record into column values, and the read paths turn rows back into objects with
 * fromCursor, which reads whichever row the cursor is on. Each read method closes the cursor it
 * opened before returning.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class FileDao extends BaseDao {

  /**
   * Main constructor.
   */
  public FileDao(final Context iContext) {
    super(iContext);

    // BaseDao's queries and saveRecord work on tableName, so it is set right after the base
    // constructor.
    tableName = "files";
  }

  /**
   * The record's id goes to saveRecord separately, since _id is not among the values; the result
   * is whatever saveRecord returns.
   */
  public long save(final FileExtensions iFile) {

    final ContentValues values = new ContentValues();

    values.put("_status", iFile.getStatus());
    values.put("_syncTime", iFile.getSyncTime());
    values.put("_type", iFile.getType());
    values.put("_reading", iFile.getReading());
    values.put("_desc", iFile.getDesc());
    values.put("_S3Key", iFile.getS3Key());
    values.put("_path", iFile.getPath());

    return super.saveRecord(values, iFile.getId());
  }

  public List<FileExtensions> getAll() {

    final List<FileExtensions> dataFiles = new ArrayList<>();
    final Cursor cursor = queryAll();

    // A null cursor or an empty table yields an empty list.
    if (cursor != null) {
      cursor.moveToFirst();

      while (!cursor.isAfterLast()) {

        final FileExtensions value = fromCursor(cursor);

        if (value != null) {
          dataFiles.add(value);
        }

        cursor.moveToNext();
      }
    }

    if (cursor != null) {
      cursor.close();
    }

    return dataFiles;
  }

  /**
   * Only the first matching row is read; with no match the count is zero and the result is null. A
   * null key becomes the text null in the condition, matching that literal string rather than SQL
   * NULL.
   */
  public FileExtensions getByS3Key(final String iKey) {

    FileExtensions value = null;
    // quotes are doubled so the key cannot break out of the SQL literal
    final String safeKey = iKey == null ? null : iKey.replace("'", "''");
    // For example the key a'b becomes _S3Key = 'a''b'.
    final String condition = "_S3Key = \'" + safeKey + "\'";
    final Cursor cursor = queryWhere(condition);

    if (cursor != null) {
      cursor.moveToFirst();

      value = fromCursor(cursor);
    }

    if (cursor != null) {
      cursor.close();
    }

    return value;
  }

  public List<FileExtensions> getByStatus(final String iStatus) {

    final List<FileExtensions> result = new ArrayList<>();
    // quotes are doubled so the status cannot break out of the SQL literal
    final String safeStatus = iStatus == null ? null : iStatus.replace("'", "''");
    final String where = "_status = '" + safeStatus + '\'';
    final Cursor cursor = queryWhere(where);

    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

          final FileExtensions file = fromCursor(cursor);

          result.add(file);
          cursor.moveToNext();
        }
      }
    }

    if (cursor != null) {
      cursor.close();
    }

    return result;
  }

  /**
   * Reads the current row without moving the cursor, so callers position it first; _syncTime is
   * read as an int.
   */
  private FileExtensions fromCursor(final Cursor iCursor) {

    if ((iCursor == null) || (iCursor.getCount() <= 0)) {
      return null;
    }

    final FileExtensions result = new FileExtensions();

    result.setId(iCursor.getLong(iCursor.getColumnIndex("_id")));
    result.setType(iCursor.getString(iCursor.getColumnIndex("_type")));
    result.setStatus(iCursor.getString(iCursor.getColumnIndex("_status")));
    result.setSyncTime(iCursor.getInt(iCursor.getColumnIndex("_syncTime")));
    result.setReading(iCursor.getString(iCursor.getColumnIndex("_reading")));
    result.setDesc(iCursor.getString(iCursor.getColumnIndex("_desc")));
    result.setS3Key(iCursor.getString(iCursor.getColumnIndex("_S3Key")));
    result.setPath(iCursor.getString(iCursor.getColumnIndex("_path")));

    return result;
  }
}
