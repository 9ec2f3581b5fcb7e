/*
 * Persists Form records in the forms table and answers visit-stage queries over them. save and
 * fromCursor map Form accessors onto columns with different names: the payload goes to _status and
 * the customer name to _when. The category, subtitle and note go to _whereVisitTypes,
 * _whereVisitResults and _whereVisitCancels, so a new column must be added to both methods. Stage
 * lookups filter by visit id and text in _when, then by JSON id lists in those three columns.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class FormDao extends BaseDao {

  /**
   * Main constructor.
   */
  public FormDao(final Context iContext) {
    super(iContext);

    // tableName must be set before any BaseDao query or save runs.
    tableName = "forms";
  }

  /**
   * Returns -1 for a null form or when a stored row blocks the write, otherwise saveRecord's
   * result. With overwrite true the form is written as is. With false, a stored row with the same
   * visit id, foreign id and _when decides whether and how the write happens.
   */
  public long save(final Form iForm, final boolean overwrite) {

    if (iForm == null) {
      return -1;
    }

    boolean canOverwrite = true;
    long newValueId = -1;

    if (!overwrite) {

      final long visitId = iForm.getVisitId();
      final long foreignId = iForm.getServerId();
      // The customer name accessor carries the _when value.
      final String when = iForm.getCustomerName();
      // quotes are doubled so the value cannot break out of the SQL literal
      final String safeWhen = when == null ? null : when.replace("'", "''");
      final String where =
              "_visitId" + " = " + visitId + " AND " + "_foreignId" + " = " + foreignId + " AND " + "_when" + " = " + "'" + safeWhen + "'";
      final Cursor cursor = queryWhere(where);
      Form dbValue = null;

      if ((cursor != null) && (cursor.getCount() > 0)) {

        dbValue = fromCursor(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
      // A matching row with status w, a, q or s, in any case, is kept and nothing is written; any
      // other status lets the incoming form replace it.
      if (dbValue != null) {

        canOverwrite = true;

        if (dbValue.getPayload().equalsIgnoreCase("w")) {

          canOverwrite = false;
        }
        if (dbValue.getPayload().equalsIgnoreCase("a")) {

          canOverwrite = false;
        }
        if (dbValue.getPayload().equalsIgnoreCase("q")) {

          canOverwrite = false;
        }
        if (dbValue.getPayload().equalsIgnoreCase("s")) {

          canOverwrite = false;
        }
        if (canOverwrite) {

          // Taking the stored row id makes saveRecord write over that row instead of adding
          // another.
          iForm.setRowId(dbValue.getRowId());
          // An incoming "n" keeps the stored status when that is non-empty and not "n".
          if (iForm.getPayload().equalsIgnoreCase("n")) {

            if (!TextUtils.isEmpty(dbValue.getPayload()) && !dbValue.getPayload().equalsIgnoreCase("n")) {
              iForm.setPayload(dbValue.getPayload());
            }
          }
          // Stored answers (label) and a positive answered time (version) survive the overwrite,
          // so re-saving does not drop them.
          if (!TextUtils.isEmpty(dbValue.getLabel())) {
            iForm.setLabel(dbValue.getLabel());
          }
          if (dbValue.getVersion() > 0) {
            iForm.setVersion(dbValue.getVersion());
          }
        } else {
          newValueId = -1;
        }
      }
    }
    // Reached when overwrite was true, or when the lookup found no row or a replaceable one.
    if (canOverwrite) {

      final ContentValues dico = new ContentValues();

      dico.put("_status", iForm.getPayload());
      dico.put("_foreignId", iForm.getServerId());
      dico.put("_required", iForm.getStartTime());
      dico.put("_order", iForm.getEndTime());
      dico.put("_when", iForm.getCustomerName());
      dico.put("_whereVisitTypes", iForm.getCategory());
      dico.put("_whereVisitResults", iForm.getSubtitle());
      dico.put("_whereVisitCancels", iForm.getNote());
      dico.put("_visitId", iForm.getVisitId());
      dico.put("_done", iForm.getSyncState());
      dico.put("_receivedTime", iForm.getPriority());
      dico.put("_answeredTime", iForm.getVersion());
      dico.put("_title", iForm.getTitle());
      dico.put("_desc", iForm.getDetail());
      dico.put("_payload", iForm.getExtraPayload());
      dico.put("_isPlannedVisit", iForm.getDstOffset());
      dico.put("_answersPayload", iForm.getLabel());

      // For a replaced row, the row id was copied from the stored one above.
      newValueId = super.saveRecord(dico, iForm.getRowId());
    }
    return newValueId;
  }

  public Form getById(final long iId) {

    Form result = null;
    final Cursor cursor = super.queryById(iId);

    if ((cursor != null) && (cursor.getCount() > 0)) {

      result = fromCursor(cursor);
    }

    if (cursor != null) {
      cursor.close();
    }

    return result;
  }

  /**
   * Removes every form of the visit, whatever its status, and returns deleteWhere's result.
   */
  public int deleteByVisitId(final long iVisitId) {

    final String where = "_visitId" + " = " + iVisitId;

    return deleteWhere(where, null);
  }

  /**
   * Only planned rows (_isPlannedVisit = 1) with the given status are removed.
   */
  public int deleteByVisitIdAndStatus(final long iVisitId, final String iStatus) {

    // quotes are doubled so the status cannot break out of the SQL literal
    final String safeStatus = iStatus == null ? null : iStatus.replace("'", "''");
    final String where = "_visitId" + " = " + iVisitId + " AND " + "_status" + " = \'" + safeStatus + "\' AND " + "_isPlannedVisit" + " = 1";

    return deleteWhere(where, null);
  }

  /**
   * Rows with status w are read and the cursor closed before any save. Each is then saved with
   * overwrite true, which skips the check that would refuse a w row, after setting status n, done
   * 0, answers null and answered time 0.
   */
  public void resetWaitingForms(final long iVisitId) {

    final String visitIdColumn = "_visitId";
    final String statusColumn = "_status";
    final String where = visitIdColumn + " = " + iVisitId + " AND " + statusColumn + " = \'w\'";
    final List<Form> forms = new ArrayList<>();
    final Cursor cursor = super.queryWhere(where);

    if (cursor == null) {
      return;
    }
    if (cursor.getCount() <= 0) {
      cursor.close();
      return;
    }
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {

      forms.add(fromCursor(cursor));
      cursor.moveToNext();
    }
    if (cursor != null) {
      cursor.close();
    }
    for (final Form next : forms) {

      next.setPayload("n");
      next.setSyncState(0);
      next.setLabel(null);
      next.setVersion(0);
      save(next, true);
    }
  }

  /**
   * Keeps check-in forms whose _whereVisitTypes id list is empty or contains visitResultTypeID.
   */
  public List<Form> getCheckInForms(final boolean onlyScheduledRequired, final boolean excludeCompleted, final long iVisitId, final long visitResultTypeID) {

    return getFormsByType(onlyScheduledRequired, excludeCompleted, iVisitId, visitResultTypeID, "checkIn");
  }

  public List<Form> getArrivalForms(final boolean onlyScheduledRequired, final boolean excludeCompleted, final long iVisitId, final long visitResultTypeID) {

    return getFormsByType(onlyScheduledRequired, excludeCompleted, iVisitId, visitResultTypeID, "arrival");
  }

  /**
   * Cancel forms are matched against the _whereVisitCancels id list instead.
   */
  public List<Form> getCancelForms(final boolean onlyScheduledRequired, final boolean excludeCompleted, final long iVisitId, final long visitCancelTypeID) {

    return getFormsByType(onlyScheduledRequired, excludeCompleted, iVisitId, visitCancelTypeID, "cancel");
  }

  /**
   * Shared by the check-in, arrival and cancel lookups. For "cancel" the id list comes from the
   * note (_whereVisitCancels); for other types it comes from the category (_whereVisitTypes). The
   * type "info" takes every matching row without checking ids.
   */
  private List<Form> getFormsByType(final boolean onlyScheduledRequired, final boolean excludeCompleted, final long iVisitId, final long visitResultTypeID, final String type) {

    String extraCondition;
    final String visitIdColumn = "_visitId";
    final String whenColumn = "_when";
    // In LIKE, % matches any run of characters, so '%%checkIn%%' finds the type anywhere in _when.
    // A _when of checkIn,checkOut matches both lookups, and SQLite's LIKE ignores ASCII case.
    String where = visitIdColumn + " = " + iVisitId + " AND " + whenColumn + " like '%%" + type + "%%'";

    // The flags only add conditions; with both false, every form of the visit with that _when text
    // is considered.
    if (onlyScheduledRequired) {

      final String requiredColumn = "_required";

      extraCondition = " AND " + requiredColumn + " = 1";
      where += extraCondition;
    }
    if (excludeCompleted) {

      final String doneColumn = "_done";

      extraCondition = " AND " + doneColumn + " = 0";
      where += extraCondition;
    }
    // Descending _required puts rows with larger values, such as required ones at 1, first.
    final String orderBy = "_required" + " desc";
    final List<Form> result = new ArrayList<>();
    final Cursor cursor = super.queryOrdered(where, orderBy);

    if (cursor == null) {
      return result;
    }
    if (cursor.getCount() <= 0) {
      cursor.close();
      return result;
    }
    try {
      cursor.moveToFirst();
      final String valuetoset = "info";

      while (!cursor.isAfterLast()) {

        final Form form = fromCursor(cursor);

        // The type info skips id matching and takes every row.
        if (type.equalsIgnoreCase(valuetoset)) {

          result.add(form);
          cursor.moveToNext();

        } else {
          String list = "cancel";

          if (type.equalsIgnoreCase(list)) {
            list = form.getNote();
          } else {
            list = form.getCategory();
          }
          // A JSON error on any row stops the scan; forms already collected are still returned
          // after the catch logs it.
          final JSONArray ids = new JSONArray(list);

          final int len = ids.length();

          // An empty id list means the form applies to every id.
          if (len <= 0) {
            result.add(form);
            cursor.moveToNext();
          } else {
            // the form is added once for every matching id
            for (int i = 0; i < len; ++i) {
              // Example: ids [3, 7, 3] with id 3 add the form twice, while id 5 adds it not at
              // all.
              if (Long.valueOf(ids.getLong(i)) - visitResultTypeID == 0) {
                result.add(form);
              }
            }
            cursor.moveToNext();
          }
        }
      }
    } catch (final JSONException e) {
      Logger.error(getClass().getSimpleName(), "Error to load forms: " + iVisitId + " - where: " + visitResultTypeID + " - when: " + type);
    }
    if (cursor != null) {
      cursor.close();
    }
    return result;
  }

  /**
   * A form passes when its _whereVisitTypes list matches visitCancelTypeID and its
   * _whereVisitResults list matches visitResultTypeID. A null or empty string, or an empty array,
   * imposes no constraint. Unlike getFormsByType, each form is added at most once and the rows are
   * not ordered.
   */
  public List<Form> getCheckOutForms(final boolean onlyScheduledRequired, final boolean excludeCompleted, final long iVisitId, final long visitCancelTypeID, final long visitResultTypeID) {

    final String visitIdColumn = "_visitId";
    final String whenColumn = "_when";
    String where = visitIdColumn + " = " + iVisitId + " AND " + whenColumn + " like '%%checkOut%%'";

    if (onlyScheduledRequired) {

      final String requiredColumn = "_required";

      where += " AND " + requiredColumn + " = 1";
    }
    if (excludeCompleted) {

      final String doneColumn = "_done";

      where += " AND " + doneColumn + " = 0";
    }
    final List<Form> result = new ArrayList<>();
    final Cursor cursor = super.queryWhere(where);

    if (cursor == null) {
      return result;
    }
    if (cursor.getCount() <= 0) {
      cursor.close();
      return result;
    }
    try {
      cursor.moveToFirst();

      while (!cursor.isAfterLast()) {
        long first;

        boolean typeFound = true;
        final Form form = fromCursor(cursor);
        String list = form.getCategory();

        // Example: category [5] with subtitle [] passes for cancel type 5 with any result type and
        // fails for cancel type 6.
        if (!TextUtils.isEmpty(list)) {

          final JSONArray ids = new JSONArray(list);
          final int len = ids.length();

          if (len <= 0) {

            typeFound = true;
          } else {

            typeFound = false;

            for (int i = 0; i < len; ++i) {

              first = Long.valueOf(ids.getLong(i));

              if (first - visitCancelTypeID == 0) {
                typeFound = true;
              }
            }
          }
        }

        boolean resultFound = true;

        list = form.getSubtitle();
        if (!TextUtils.isEmpty(list)) {

          final JSONArray ids = new JSONArray(list);
          final int len = ids.length();

          if (len <= 0) {

            resultFound = true;

          } else {

            resultFound = false;

            for (int i = 0; i < len; ++i) {

              first = Long.valueOf(ids.getLong(i));

              if (first - visitResultTypeID == 0) {
                resultFound = true;
              }
            }
          }
        }
        if (typeFound && resultFound) {
          result.add(form);
        }
        cursor.moveToNext();
      }

    } catch (final JSONException e) {
      // As in getFormsByType, a JSON error ends the scan and what was collected is returned.
      Logger.error(getClass().getSimpleName(), "Error to load checkout forms: " + iVisitId + " - where: " + visitResultTypeID + " - typeId: " + visitCancelTypeID);
    }

    if (cursor != null) {
      cursor.close();
    }
    return result;
  }

  /**
   * Every form, in whatever order the query returns them.
   */
  public List<Form> getAll() {

    final List<Form> result = new ArrayList<>();
    final Cursor cursor = super.queryAll();

    if ((cursor != null) && (cursor.getCount() > 0)) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        result.add(fromCursor(cursor));
        cursor.moveToNext();
      }
    }

    if (cursor != null) {
      cursor.close();
    }
    return result;
  }

  public List<Form> getActiveForms() {

    final String statusColumn = "_status";
    // Only forms whose stored status is a are returned.
    final String where = statusColumn + " = '" + "a'";
    final List<Form> result = new ArrayList<>();
    final Cursor cursor = super.queryWhere(where);

    if ((cursor != null) && (cursor.getCount() > 0)) {

      cursor.moveToFirst();

      while (!cursor.isAfterLast()) {

        result.add(fromCursor(cursor));
        cursor.moveToNext();
      }
    }

    if (cursor != null) {
      cursor.close();
    }
    return result;
  }

  public List<Form> getQueuedForms() {

    final String statusColumn = "_status";
    // Only forms whose stored status is q are returned.
    final String where = statusColumn + " = '" + "q'";
    final List<Form> result = new ArrayList<>();
    final Cursor cursor = super.queryWhere(where);

    if ((cursor != null) && (cursor.getCount() > 0)) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        result.add(fromCursor(cursor));
        cursor.moveToNext();
      }
    }
    if (cursor != null) {
      cursor.close();
    }
    return result;
  }

  public List<Long> getRequiredVisitIds() {

    final String sql;

    // Gives the distinct visit ids that still have a required form not done. The alias keeps the
    // column named _visitId so getColumnIndex finds it.
    sql = "SELECT distinct(" + "_visitId" + ") as " + "_visitId" + "  FROM " + tableName + " WHERE " + "_required" + " = 1" + " AND " + "_done" + " = 0";

    final Cursor cursor = super.rawQuery(sql, null);
    final List<Long> result = new ArrayList<>();

    if (cursor == null) {
      return result;
    }
    if (cursor.getCount() <= 0) {
      cursor.close();
      return result;
    }
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {

      result.add(cursor.getLong(cursor.getColumnIndex("_visitId")));
      cursor.moveToNext();
    }
    cursor.close();
    return result;
  }

  /**
   * Returns an empty Form, never null, for a null or empty cursor, so the list methods never add
   * null. It reads only the current row and does not move the cursor.
   */
  private Form fromCursor(final Cursor iCursor) {

    final Form result = new Form();

    if (iCursor == null || iCursor.getCount() == 0) {
      return result;
    }

    result.setRowId(iCursor.getLong(iCursor.getColumnIndex("_id")));
    result.setPayload(iCursor.getString(iCursor.getColumnIndex("_status")));
    result.setServerId(iCursor.getLong(iCursor.getColumnIndex("_foreignId")));
    result.setVisitId(iCursor.getLong(iCursor.getColumnIndex("_visitId")));
    result.setEndTime(iCursor.getInt(iCursor.getColumnIndex("_order")));
    result.setTitle(iCursor.getString(iCursor.getColumnIndex("_title")));
    result.setDetail(iCursor.getString(iCursor.getColumnIndex("_desc")));
    result.setStartTime(iCursor.getInt(iCursor.getColumnIndex("_required")));
    result.setSyncState(iCursor.getInt(iCursor.getColumnIndex("_done")));
    result.setPriority(iCursor.getInt(iCursor.getColumnIndex("_receivedTime")));
    result.setVersion(iCursor.getInt(iCursor.getColumnIndex("_answeredTime")));
    result.setExtraPayload((iCursor.getString(iCursor.getColumnIndex("_payload"))));
    result.setLabel((iCursor.getString(iCursor.getColumnIndex("_answersPayload"))));
    result.setCategory((iCursor.getString(iCursor.getColumnIndex("_whereVisitTypes"))));
    result.setSubtitle((iCursor.getString(iCursor.getColumnIndex("_whereVisitResults"))));
    result.setNote((iCursor.getString(iCursor.getColumnIndex("_whereVisitCancels"))));
    result.setDstOffset((iCursor.getInt(iCursor.getColumnIndex("_isPlannedVisit"))));
    result.setCustomerName(iCursor.getString(iCursor.getColumnIndex("_when")));

    return result;
  }
}
