/*
 * Maps alert rows to and from Alert2 objects, keeping the properties object as JSON text in one
 * column. The constructor fixes the table name and a change-notification URI taken from
 * AlertsContract. insertAlert may first look up an existing row by alert id, through
 * findAlertByAlertId, to choose the record id passed to saveRecord. All readers convert rows
 * through cursorToAlert, which returns a blank Alert2 when the cursor is empty.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.zoemob.api.data.providers.AlertsContract;
import com.brarinix.zoemob.api.util.Logger;

public final class AlertTable extends BaseDao {

    /**
     * Package-private constructor; besides the table name it sets notifyUri from the alerts
     * content contract.
     */
    AlertTable(final Context context) {
        super(context);
        tableName = getHelper().TABLE_ALERTS;
        notifyUri = new AlertsContract(context).getContentUri();
    }

    /**
     * Insert a new Alert or Update if same already exists
     *
     * @param item
     */
    public final long insertAlert(final Alert2 item) {
        // Statuses "n" and "q", in any case, skip the lookup and keep the item's own record id.
        // Otherwise, if an alert "A1" is stored under record id 7, this item takes id 7, so
        // saveRecord receives the existing row's id instead of the item's own.
        if (!item.getStatus().equalsIgnoreCase("n") && !item.getStatus().equalsIgnoreCase("q")) {
            final Alert2 retrievedItem = findAlertByAlertId(item.getAlertId());
            // findAlertByAlertId returns a blank Alert2 with record id 0 when nothing matches, so
            // only a positive id is copied over.
            if (retrievedItem.getRecordId() > 0) {
                item.setRecordId(retrievedItem.getRecordId());
            }
        }
        
        final ContentValues values = new ContentValues();
        values.put(getHelper().COLUMN_ALERT_ID, item.getAlertId());
        values.put(getHelper().COLUMN_ALERT_STATUS, item.getStatus());
        values.put(getHelper().COLUMN_ALERT_TYPE, item.getType());
        // Properties are saved as JSON text and parsed back into a JSONObject in cursorToAlert.
        values.put(getHelper().COLUMN_JSON_DATA, item.getProperties().toString());
        values.put(getHelper().COLUMN_SYNC_TIME, item.getSyncTime());
        values.put(getHelper().COLUMN_ALERT_IS_TRIGGERED, item.getTriggered());

        final long alertId = saveRecord(values, item.getRecordId());
        return alertId;
    }

    /**
     * method is responsible for returning alert found by passed alert id.
     *
     * @param alertId
     * @return retrieved instance of the alert
     */
    public final Alert2 findAlertByAlertId(final String alertId) {
        // sqlEscapeString quotes the id, and String.valueOf turns a null id into the text "null",
        // so this query never fails on a null argument.
        final Cursor cursor = queryWhere(getHelper().COLUMN_ALERT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(alertId)));
        if (cursor == null) {
            return new Alert2();
        }

        // If several rows share the alert id, the first is converted; with no rows, cursorToAlert
        // returns a blank alert.
        cursor.moveToFirst();

        final Alert2 retrievedAlert = cursorToAlert(cursor);

        cursor.close();
        return retrievedAlert;
    }

    /**
     * method is responsible for returning alert found by passed alert row id.
     *
     * @param alertId
     * @return retrieved instance of the alert
     */
    public final Alert2 findAlertByRecordId(final long alertId) {
        // Unlike the alert-id lookup, an empty cursor still yields a blank Alert2 here, never
        // null.
        final Cursor cursor = queryById(alertId);
        if (cursor == null) {
            return new Alert2();
        }

        final Alert2 retrievedAlert = cursorToAlert(cursor);

        cursor.close();
        return retrievedAlert;
    }

    /**
     * Fetches all alerts of the table.
     *
     * @return mapped sparsearray as per instance of each alert.
     */
    public final SparseArray<Alert2> getWritableDb() {
        // The array is keyed by cursor position, 0 to n-1, not by record id, so keys are only row
        // order within this query.
        final SparseArray<Alert2> alerts = new SparseArray<Alert2>();

        final Cursor cursor = queryAll();
        if (cursor == null) {
            return alerts;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return alerts;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Alert2 alert = cursorToAlert(cursor);

            // getPosition gives the row's index within this cursor, for example 0, 1 and 2 for a
            // three-row table.
            alerts.put(cursor.getPosition(), alert);
            cursor.moveToNext();
        }

        cursor.close();
        return alerts;
    }

    private Alert2 cursorToAlert(final Cursor cursor) {

        final Alert2 alert = new Alert2();
        if (cursor.getCount() == 0) {
            return alert;
        }

        alert.setRecordId(cursor.getLong(cursor.getColumnIndex(getHelper().COLUMN_ID)));
        alert.setAlertId(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_ALERT_ID)));
        alert.setStatus(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_ALERT_STATUS)));
        alert.setType(cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_ALERT_TYPE)));
        
        alert.setSyncTime(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_SYNC_TIME)));
        alert.setTriggered(cursor.getInt(cursor.getColumnIndex(getHelper().COLUMN_ALERT_IS_TRIGGERED)));

        // If the stored text is not valid JSON, a warning is logged and the alert is still
        // returned, with properties left unset.
        try {
            final String propertiesString = cursor.getString(cursor.getColumnIndex(getHelper().COLUMN_JSON_DATA));
            alert.setProperties(new JSONObject(propertiesString));
        } catch (JSONException e) {
            Logger.warn(getClass().getName(), "Could not convert string to json data: " + e.getMessage());
        }

        return alert;
    }
}
