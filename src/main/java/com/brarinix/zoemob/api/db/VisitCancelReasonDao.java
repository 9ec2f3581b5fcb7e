package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs CRUD operations on the local visit_cancel_reasons table.
 */
public final class VisitCancelReasonDao extends BaseDao {

    public VisitCancelReasonDao(final Context context) {
        super(context);
        tableName = "visit_cancel_reasons";
    }

    /**
     * Saves the reason; a reason whose server id is already stored updates that row.
     */
    public final long insertReason(final VisitCancelReason2 reason) {
        if (reason.getForeignId() >= 0) {
            final VisitCancelReason2 stored = findByForeignId(reason.getForeignId());
            if (stored != null) {
                reason.setRowId(stored.getRowId());
            }
        }
        final ContentValues cv = new ContentValues();
        cv.put("_foreignId", reason.getForeignId());
        cv.put("_accountId", reason.getAccountId());
        cv.put("_status", reason.getStatus());
        cv.put("_desc", reason.getDesc());
        cv.put("_fullDesc", reason.getFullDesc());
        cv.put("_monthlyOccurTarget", reason.getMonthlyOccurTarget());
        return saveRecord(cv, reason.getRowId());
    }

    public final VisitCancelReason2 findByForeignId(final long foreignId) {
        final List<VisitCancelReason2> reasons = readReasons(queryWhere("_foreignId = " + foreignId));
        return reasons.isEmpty() ? null : reasons.get(0);
    }

    /**
     * @return the account's reasons ordered by description
     */
    public final List<VisitCancelReason2> findByAccountId(final long accountId) {
        return readReasons(queryOrdered("_accountId = " + accountId, "_desc asc"));
    }

    /**
     * Reads every row of the cursor and closes it. The list is empty, never null.
     */
    private List<VisitCancelReason2> readReasons(final Cursor cursor) {
        final List<VisitCancelReason2> reasons = new ArrayList<VisitCancelReason2>();
        if (cursor == null) {
            return reasons;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final VisitCancelReason2 reason = new VisitCancelReason2();
            reason.setRowId(cursor.getLong(cursor.getColumnIndex(getHelper().KEY_ROWID)));
            reason.setForeignId(cursor.getLong(cursor.getColumnIndex("_foreignId")));
            reason.setAccountId(cursor.getLong(cursor.getColumnIndex("_accountId")));
            reason.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
            reason.setDesc(cursor.getString(cursor.getColumnIndex("_desc")));
            reason.setFullDesc(cursor.getString(cursor.getColumnIndex("_fullDesc")));
            final int target = cursor.getColumnIndex("_monthlyOccurTarget");
            reason.setMonthlyOccurTarget(cursor.isNull(target) ? null : cursor.getLong(target));
            reasons.add(reason);
            cursor.moveToNext();
        }
        cursor.close();
        return reasons;
    }
}
