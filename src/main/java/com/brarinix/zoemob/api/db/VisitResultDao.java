/*
 * Persists VisitResult2 records in the refactored visit result table and reads them back. save
 * first looks for an existing row with the same server id, so that a record synced again updates
 * its row instead of adding a new one, and then writes through BaseDao.saveRecord. The list
 * methods walk cursors from BaseDao's query helpers and map each row with cursorToVisitResult.
 * listApplicable also filters rows whose visit type restriction is a JSON array of visit type ids.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.brarinix.zoemob.api.util.Logger;

public final class VisitResultDao extends BaseDao {

	public VisitResultDao(final Context context) {
		super(context);
		// BaseDao leaves tableName null, so it is set here before any query can run.
		this.tableName = getHelper().DATABASE_TABLE_VISIT_RESULT_REFACTORED;
	}

	public final long save(final VisitResult2 visitResult) {

		// A negative server id skips the lookup, leaving the record's own row id to decide between
		// update and insert.
		if (visitResult.getVisitResultForeignId() >= 0) {

			final VisitResult2 target = findByVisitResultId(visitResult.getVisitResultForeignId());
			if (target != null) {
				// Adopting the stored row id makes saveRecord update that row; e.g. server id 42
				// already stored at row 7 turns this save into an update of row 7.
				visitResult.setRowId(target.getRowId());
			}
			// When no row has this server id but a row id is set, the row at that id is read, and
			// if it carries a server id the lookup by the given server id is tried once more.
			if (target == null && visitResult.getRowId() >= 0) {
				Cursor cursor = queryById(visitResult.getRowId());

				VisitResult2 recent = null;
				if (cursor != null) {
					if (cursor.getCount() <= 0) {
						cursor.close();
					} else {
						recent = this.cursorToVisitResult(cursor);
						cursor.close();
					}
				}
				if (recent != null && recent.getVisitResultForeignId() >= 0) {
					final VisitResult2 tmpObj = findByVisitResultId(visitResult.getVisitResultForeignId());
					if (tmpObj != null) {
						visitResult.setRowId(tmpObj.getRowId());
					}
				}
			}
		}

		// Every column is written on each save, so a null description or status in the object
		// overwrites the stored value.
		final ContentValues cv = new ContentValues();
		cv.put(getHelper().VISIT_RESULT_FOREIGN_ID, visitResult.getVisitResultForeignId());
		cv.put(getHelper().ACCOUNT_ID, visitResult.getAccountId());
		cv.put(getHelper().CUSTOMER_ID, visitResult.getCustomerForeignId());
		cv.put(getHelper().VISIT_RESULT_DESC, visitResult.getDesc());
		cv.put(getHelper().VISIT_RESULT_STATUS, visitResult.getStatus());
		cv.put(getHelper().MONTHLY_OCCURRENCE_TARGET, visitResult.getMonthlyOccurrenceTarget());
		cv.put(getHelper().MONTHLY_METRIC_TARGET, visitResult.getMonthlyMetricTarget());
		cv.put(getHelper().VISIT_TYPE_RESTRICTION, visitResult.getVisitTypeRestriction());

		// Returns the row id written, or 0 when an update matched no row or the write failed.
		return this.saveRecord(cv, visitResult.getRowId());
	}

	public final VisitResult2 findByVisitResultId(final long visitResultId) {
		// The server id is inlined into the selection; when several rows share it, the first row
		// returned is used.
		Cursor cursor = query(null, getHelper().VISIT_RESULT_FOREIGN_ID + " = " + visitResultId, null, null, null);

		if (cursor == null) {
			return null;
		}
		if (cursor.getCount() <= 0) {
			cursor.close();
			return null;
		}

		final VisitResult2 visitResult = this.cursorToVisitResult(cursor);
		cursor.close();
		return visitResult;
	}

	private final Cursor queryByAccount(final long accountId) {
		// Rows for the account come back sorted by description, ascending.
		return queryOrdered(getHelper().ACCOUNT_ID + " = " + accountId, getHelper().VISIT_RESULT_DESC + " asc");
	}

	public final List<VisitResult2> listAll() {
		final List<VisitResult2> recordList = new ArrayList<VisitResult2>();

		final Cursor cursor = this.queryAll();

		if (cursor == null) {
			return recordList;
		}

		if (cursor.getCount() <= 0) {
			cursor.close();
			return recordList;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			recordList.add(this.cursorToVisitResult(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return recordList;
	}

	/**
	 * A row with an empty restriction applies to every visit type; otherwise it is kept only when
	 * its JSON array contains visitTypeId. E.g. restriction ["3","5"] with visitTypeId 5 keeps the
	 * row, and with 4 it drops it.
	 */
	public final List<VisitResult2> listApplicable(final long visitTypeId, final long accountId) {
		final List<VisitResult2> recordList = new ArrayList<VisitResult2>();

		final Cursor cursor = queryByAccount(accountId);

		if (cursor == null) {
			return recordList;
		}

		if (cursor.getCount() <= 0) {
			cursor.close();
			return recordList;
		}
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			final VisitResult2 visitResult = this.cursorToVisitResult(cursor);

			final String visitRestrictions = visitResult.getVisitTypeRestriction();

			if (TextUtils.isEmpty(visitRestrictions)) {
				recordList.add(visitResult);
			} else {
				try {
					final JSONArray jsonVisitRestrictionsArray = new JSONArray(visitRestrictions);

					final int tempIdsNum = jsonVisitRestrictionsArray.length();

					for (int i = 0; i < tempIdsNum; i++) {
						// Each entry is taken in its string form and parsed as a long before
						// comparing.
						final long tmpVisitTypeId = Long.valueOf(jsonVisitRestrictionsArray.getString(i)).longValue();

						if (visitTypeId == tmpVisitTypeId) {
							// An id listed twice adds the same record twice.
							recordList.add(visitResult);
						}
					}
				} catch (final Exception exc) {
					// A malformed restriction drops the row, except for any match already added
					// from earlier entries.
					Logger.error(getClass().getName(), "Error to retrieve visitResult restrictions!");
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
		return recordList;
	}

	public final List<VisitResult2> listByAccount(final long accountId) {
		final List<VisitResult2> recordList = new ArrayList<VisitResult2>();

		final Cursor cursor = this.queryByAccount(accountId);

		if (cursor == null) {
			return recordList;
		}

		if (cursor.getCount() <= 0) {
			cursor.close();
			return recordList;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			recordList.add(this.cursorToVisitResult(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return recordList;
	}

	/**
	 * @param cursor
	 * @return VisitResult2 instance or null if cursor is null or empty
	 */
	private final VisitResult2 cursorToVisitResult(final Cursor cursor) {
		// Reads the row the cursor is currently on, so callers must position it first. A NULL
		// customer id stays null rather than becoming 0.
		VisitResult2 entity = null;
		if ((cursor != null) && (cursor.getCount() > 0)) {
			entity = new VisitResult2();
			entity.setRowId(cursor.getLong(cursor.getColumnIndex(getHelper().KEY_ROWID)));
			entity.setVisitResultForeignId(cursor.getLong(cursor.getColumnIndex(getHelper().VISIT_RESULT_FOREIGN_ID)));
			entity.setAccountId(cursor.getLong(cursor.getColumnIndex(getHelper().ACCOUNT_ID)));
			entity.setCustomerForeignId(cursor.isNull(cursor.getColumnIndex(getHelper().CUSTOMER_ID)) ? null : cursor
					.getLong(cursor.getColumnIndex(getHelper().CUSTOMER_ID)));
			entity.setDesc(cursor.getString(cursor.getColumnIndex(getHelper().VISIT_RESULT_DESC)));
			entity.setStatus(cursor.getString(cursor.getColumnIndex(getHelper().VISIT_RESULT_STATUS)));
			entity.setMonthlyOccurrenceTarget(cursor.isNull(cursor.getColumnIndex(getHelper().MONTHLY_OCCURRENCE_TARGET)) ? null : cursor
					.getLong(cursor.getColumnIndex(getHelper().MONTHLY_OCCURRENCE_TARGET)));
			entity.setMonthlyMetricTarget(cursor.isNull(cursor.getColumnIndex(getHelper().MONTHLY_METRIC_TARGET)) ? null : cursor
					.getLong(cursor.getColumnIndex(getHelper().MONTHLY_METRIC_TARGET)));
			entity.setVisitTypeRestriction(cursor.getString(cursor.getColumnIndex(getHelper().VISIT_TYPE_RESTRICTION)));
		}
		return entity;
	}
}
