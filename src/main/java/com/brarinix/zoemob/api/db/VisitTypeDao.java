/*
 * Stores VisitTypeEntity records in the visit type table, using the same save-by-server-id and
 * cursor-mapping steps as the visit result DAO. The entity's visitResultForeignId field, inherited
 * from VisitRecord, carries the visit type's server id and is written to and read from the visit
 * type foreign id column. Lists are sorted by the type description, either across all accounts or
 * for one account.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class VisitTypeDao extends BaseDao {

    public VisitTypeDao(final Context context) {
        super(context);
        // This must be set before any query, since BaseDao leaves it null.
        this.tableName = getHelper().DATABASE_TABLE_VISIT_TYPE;
    }

    /**
     * Save the entity into the db
     *
     * @param visitType
     * @return the row id
     */
    public final long save(final VisitTypeEntity visitType) {
        // Server ids below 0, such as VisitRecord's default of -1, skip matching, so the entity's
        // own id alone picks update or insert; its default id of -1 leads to an insert.
        if (visitType.getVisitResultForeignId() >= 0) {
            final VisitTypeEntity target = findByVisitTypeId(visitType.getVisitResultForeignId());
            if (target != null) {
                // Reusing the stored id turns the save into an update of the existing row; e.g.
                // server id 12 already stored at row 4 updates row 4.
                visitType.setId(target.getId());
            }
            // With no server-id match but an id set, the row at that id is read and, when it holds
            // a server id, the same server-id lookup is tried again.
            if (target == null && visitType.getId() >= 0) {
                Cursor cursor = queryById(visitType.getId());
                VisitTypeEntity recent = null;
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                    } else {
                        recent = cursorToVisitType(cursor);
                        cursor.close();
                    }
                }
                if (recent != null && recent.getVisitResultForeignId() >= 0) {
                    final VisitTypeEntity tmpObj = findByVisitTypeId(visitType.getVisitResultForeignId());
                    if (tmpObj != null) {
                        visitType.setId(tmpObj.getId());
                    }
                }
            }
        }

        // All columns are written each time, including a null customer id.
        final ContentValues cv = new ContentValues();
        cv.put(getHelper().VISIT_TYPE_FOREIGN_ID, visitType.getVisitResultForeignId());
        cv.put(getHelper().ACCOUNT_ID, visitType.getAccountId());
        cv.put(getHelper().CUSTOMER_ID, visitType.getCustomerForeignId());
        cv.put(getHelper().VISIT_TYPE_DESC, visitType.getResultDesc());
        cv.put(getHelper().VISIT_TYPE_FULL_DESC, visitType.getResultFullDesc());
        cv.put(getHelper().VISIT_TYPE_STATUS, visitType.getResultStatus());
        cv.put(getHelper().MONTHLY_OCCURRENCE_TARGET, visitType.getMonthlyOccurrenceTarget());

        // Returns the row id saved, or 0 when an update touched no row or the write failed.
        return saveRecord(cv, visitType.getId());
    }

    /**
     * Find a record by its server id
     *
     * @param visitTypeId
     * @return null if not found, VisitTypeEntity otherwise
     */
    public final VisitTypeEntity findByVisitTypeId(final long visitTypeId) {
        // When several rows share the server id, the first row the query returns is mapped.
        Cursor cursor = query(null, getHelper().VISIT_TYPE_FOREIGN_ID + " = " + visitTypeId, null, null, null);

        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }

        final VisitTypeEntity visitType = this.cursorToVisitType(cursor);
        cursor.close();
        return visitType;
    }

    /**
     * @return list with the visit types ordered by the result description
     */
    public final List<VisitTypeEntity> listAll() {
        final List<VisitTypeEntity> recordList = new ArrayList<VisitTypeEntity>();
        // A null selection returns the rows of every account.
        final Cursor cursor = this.queryOrdered(null, getHelper().VISIT_TYPE_DESC + " asc");

        if (cursor == null) {
            return recordList;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return recordList;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            recordList.add(this.cursorToVisitType(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return recordList;
    }

    /**
     * @return list with the visit types ordered by the result description for a given account
     */
    public final List<VisitTypeEntity> listByAccount(final long accountId) {
        final List<VisitTypeEntity> recordList = new ArrayList<VisitTypeEntity>();
        // The account id is inlined into the selection, and the order matches listAll.
        final Cursor cursor = this.queryOrdered(getHelper().ACCOUNT_ID + " = " + accountId, getHelper().VISIT_TYPE_DESC + " asc");

        if (cursor == null) {
            return recordList;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return recordList;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            recordList.add(this.cursorToVisitType(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return recordList;
    }

    /**
     *
     * @param cursor
     * @return VisitTypeEntity instance or null if cursor is null or empty
     */
    private VisitTypeEntity cursorToVisitType(final Cursor cursor) {
        VisitTypeEntity entity = null;
        // Reads the row the cursor currently points at. The customer id keeps NULL as null, while
        // the monthly target is read as an int and widened to long.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            entity = new VisitTypeEntity();
            entity.setId(cursor.getLong(cursor.getColumnIndex(getHelper().KEY_ROWID)));
            entity.setVisitResultForeignId(cursor.getLong(cursor.getColumnIndex(getHelper().VISIT_TYPE_FOREIGN_ID)));
            entity.setAccountId(cursor.getLong(cursor.getColumnIndex(getHelper().ACCOUNT_ID)));
            entity.setCustomerForeignId(cursor.isNull(cursor.getColumnIndex(getHelper().CUSTOMER_ID)) ? null : cursor
                    .getLong(cursor.getColumnIndex(getHelper().CUSTOMER_ID)));
            entity.setResultDesc(cursor.getString(cursor.getColumnIndex(getHelper().VISIT_TYPE_DESC)));
            entity.setResultFullDesc(cursor.getString(cursor.getColumnIndex(getHelper().VISIT_TYPE_FULL_DESC)));
            entity.setResultStatus(cursor.getString(cursor.getColumnIndex(getHelper().VISIT_TYPE_STATUS)));
            entity.setMonthlyOccurrenceTarget(cursor.getInt(cursor.getColumnIndex(getHelper().MONTHLY_OCCURRENCE_TARGET)));
        }
        return entity;
    }
}
