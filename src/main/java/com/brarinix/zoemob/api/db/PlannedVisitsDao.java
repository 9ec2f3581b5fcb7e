package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.brarinix.zoemob.api.data.providers.PlannedVisitsContract;
import com.brarinix.zoemob.api.data.providers.PlannedVisitsCustomersContract;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the planned_visits table.
 */
public final class PlannedVisitsDao extends BaseDao {

	/**
	 * Both contract URIs are registered, so observers of either are told about writes to
	 * planned_visits.
	 */
	public PlannedVisitsDao( final Context context ) {
		super( context );
		tableName = "planned_visits";
		notifyUris.add( new PlannedVisitsContract( appContext )
				.getContentUri() );
		notifyUris.add( new PlannedVisitsCustomersContract( appContext )
				.getContentUri() );

		eventList.add( new PhaseHolder( 1 ) );
		eventList.add( new PhaseHolder( 2 ) );
	}

	/**
	 * Saves the visit. When a pending visit arrives for a record that is no
	 * longer pending, the values already stored are kept.
	 * 
	 * @param pv
	 * @return result of saving the record
	 */
	public final long savePlannedVisit( final Visit pv ) {
		// Stays null when no stored row matches. The visit is then saved with the values and row
		// id it came with.
		Visit dbVisit = null;
		// Before inserting the new record, we need to merge it with the old one
		// if it exists, checking by PlannedVisitForeignId to get the PV from
		// the Database
		if ( pv.getPlannedVisitForeignId() >= 0 ) {
			// If plannedVisForeignID is greater than -1 , then will perform
			// query on the PlannedVisitForeignID
			dbVisit = getPlannedVisitByForeignId( pv
					.getPlannedVisitForeignId() );
			// A match by foreign id takes precedence over the caller's row id, so the stored row
			// is overwritten instead of a duplicate being added for the same foreign id.
			if ( dbVisit != null ) {
				// We need to update old id to the new one
				pv.setRowId( dbVisit.getRowId() );
				// getting writable value from the database

				if ( pv.getPStatus().equalsIgnoreCase( "p" ) ) {

					// A pending copy arriving for a visit already stored with another status must
					// not undo progress made on the device. The stored status, check-in and
					// check-out times, wait data and payloads win over the incoming ones, while
					// the schedule fields (start, end, duration, customer, company) still come
					// from the incoming visit.
					if ( !dbVisit.getPStatus().equalsIgnoreCase( "p" ) ) {
						// We need to update plannedVisit with accomplished
						// values
						pv.setAccomplishedId( dbVisit.getAccomplishedId() );
                        pv.setSyncStatus( dbVisit.getSyncStatus() );
                        pv.setPStatus(dbVisit.getPStatus());
                        pv.setCheckinTime(dbVisit.getCheckinTime());
                        pv.setCheckoutTime(dbVisit.getCheckoutTime());
                        pv.setRecordState(dbVisit.getRecordState());
                        pv.setPayload(dbVisit.getPayload());
                        pv.setWaitTime(dbVisit.getWaitTime());
                        pv.setRecordFlags(dbVisit.getRecordFlags());
                        pv.setIsWaiting(dbVisit.getIsWaiting());
                        pv.setWaitLastNotif(dbVisit.getWaitLastNotif());
                        pv.setUserPayload(dbVisit.getUserPayload());
					}

				}

			}

			// Reached only when no stored row carries this foreign id and the caller supplied a
			// row id (zero or more).
			if ( ( dbVisit == null ) && ( pv.getRowId() >= 0 ) ) {
				// We need to get the VisitPlanned from the database by its row
				// id to check its foreign id
				dbVisit = getPlannedVisit( pv.getRowId() );

				if ( ( dbVisit != null )
						&& ( dbVisit.getPlannedVisitForeignId() >= 0 ) ) {
					// We do query on the foreignID
					dbVisit = getPlannedVisitByForeignId( dbVisit
							.getPlannedVisitForeignId() );

					if ( dbVisit != null ) {
						// We Need to update old id to the new one
						pv.setRowId( dbVisit.getRowId() );
						// Getting writable value from the database
						if ( pv.getPStatus().equalsIgnoreCase( "p" ) ) {

							if ( !dbVisit.getPStatus().equalsIgnoreCase( "p" ) ) {
								// We need to update plannedVisit with
								// accomplished values
                                pv.setAccomplishedId( dbVisit.getAccomplishedId() );
								pv.setSyncStatus( dbVisit.getSyncStatus() );
								pv.setPStatus(dbVisit.getPStatus());
								pv.setCheckinTime(dbVisit.getCheckinTime());
								pv.setCheckoutTime(dbVisit.getCheckoutTime());
								pv.setRecordState(dbVisit.getRecordState());
								pv.setPayload(dbVisit.getPayload());
								pv.setWaitTime(dbVisit.getWaitTime());
								pv.setRecordFlags(dbVisit.getRecordFlags());
								pv.setIsWaiting(dbVisit.getIsWaiting());
								pv.setWaitLastNotif(dbVisit.getWaitLastNotif());
								pv.setUserPayload(dbVisit.getUserPayload());
							}

						}

					}

				}
			}
		} else {
			// Without a foreign id (negative), the accomplished id is the only key for finding an
			// earlier copy. Negative accomplished ids skip the lookup and the visit is saved as
			// given.
			if ( pv.getAccomplishedId() >= 0 ) {

				dbVisit = getPlannedVisitByAccomplishedId( pv
						.getAccomplishedId() );
				if ( dbVisit != null ) {
					pv.setRowId( dbVisit.getRowId() );

					if ( pv.getPStatus().equalsIgnoreCase( "p" ) ) {

						if ( !dbVisit.getPStatus().equalsIgnoreCase( "p" ) ) {
							// The accomplished id is not copied here, because it is the lookup key
							// and already equals the stored one.
							pv.setSyncStatus( dbVisit.getSyncStatus() );
							pv.setPStatus(dbVisit.getPStatus());
							pv.setCheckinTime(dbVisit.getCheckinTime());
							pv.setCheckoutTime(dbVisit.getCheckoutTime());
							pv.setRecordState(dbVisit.getRecordState());
							pv.setPayload(dbVisit.getPayload());
							pv.setWaitTime(dbVisit.getWaitTime());
							pv.setRecordFlags(dbVisit.getRecordFlags());
							pv.setIsWaiting(dbVisit.getIsWaiting());
							pv.setWaitLastNotif(dbVisit.getWaitLastNotif());
							pv.setUserPayload(dbVisit.getUserPayload());
						}

					}

				}
			}

		}

		final ContentValues values = new ContentValues();

		// From here we can save the new record

		values.put( "_plannedVisitForeignId",
				pv.getPlannedVisitForeignId() );
		values.put( "_customerForeignId",
				pv.getCustomerForeignId() );
		values.put( "_companyForeignId",
				pv.getCompanyForeignId() );
		values.put( "_accomplishedId",
				pv.getAccomplishedId() );
		values.put( "_status", pv.getPStatus() );
		values.put( "_syncStatus", pv.getSyncStatus() );
		values.put( "_duration", pv.getDuration() );
		values.put( "_startTime",
				pv.getStartTime( false ) );
		values.put( "_endTime",
				pv.getEndTime( false ) );
		values.put( "_checkinTime",
				pv.getCheckinTime() );
		values.put( "_checkoutTime",
				pv.getCheckoutTime() );
		values.put( "_payload",
				pv.getPayload() );
		values.put( "_waitTime", pv.getWaitTime() );
		// The _canceledTime column holds the record flags, not a time. cursorToPlannedVisit reads
		// them back from the same column, so any rename must change both places.
		values.put( "_canceledTime",
				pv.getRecordFlags() );
		values.put( "_isWaiting", pv.getIsWaiting() );
		values.put( "_waitLastNotif",
				pv.getWaitLastNotif() );
		values.put( "_userPayload",
				pv.getUserPayload() );
		// The record state is written to _statusTime, and cursorToPlannedVisit reads it back
		// from there.
		values.put( "_statusTime",
				pv.getRecordState() );
		values.put( "_dstOffset",
				pv.getDstOffset() );

		// The row id is either the one found by the merge above or the caller's own.
		return saveRecord( values, pv.getRowId() );
	}

	/**
	 * Method to get all PlannedVisits saved in the Database
	 * 
	 * @return list of visits
	 */
	public final List<Visit> getWritableDb() {
		final List<Visit> list = new ArrayList<Visit>();

		// A null cursor or zero rows both give an empty list, never null. The same holds for the
		// other list getters.
		final Cursor cursor = queryAll();

		if ( cursor != null ) {
			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				while ( !cursor.isAfterLast() ) {
					final Visit pv = cursorToPlannedVisit( cursor );
					list.add( pv );
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return list;
	}

	/**
	 * Method to get all PlannedVisits of a company
	 * 
	 * @return List of PlannedVisits
	 */
	public final List<Visit> getPlannedVisitsByCompany( final long companyId ) {
		final List<Visit> lCust = new ArrayList<Visit>();

		// The company id is concatenated into the SQL as a number.
		final Cursor cursor = queryWhere( "_companyForeignId = " + companyId );

		if ( cursor != null ) {

			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				while ( !cursor.isAfterLast() ) {
					final Visit plannedVisit = cursorToPlannedVisit( cursor );
					// Adding plannedVisit object into the list
					lCust.add( plannedVisit );
					cursor.moveToNext();
				}
			}
			// Closing cursor connection
			cursor.close();
		}

		return lCust;
	}

	/**
	 * Get the visits of a customer with one of the given statuses
	 * 
	 * @param customerFKId
	 * @param typeList
	 * @return cursor, or null if there is no customer or status list
	 */
	private Cursor getCursorByCustomerAndStatus( final long customerFKId,
			final String[] typeList ) {

		// A negative customer id means no customer, so no query is made and callers get an empty
		// list.
		if ( customerFKId < 0 ) {
			return null;
		}

		final String orderBy = null;
		String selection = null;

		// Building the sql where statement for the status
		if ( ( typeList != null ) && ( typeList.length > 0 ) ) {

			final StringBuilder typeClause = new StringBuilder();

			// The customer id is a long concatenated straight into the SQL. Only the status values
			// below go through escaping.
			typeClause.append( "_customerForeignId = " + customerFKId
					+ " AND " );

			typeClause.append( "_status IN (" );
			// Every value is quoted by sqlEscapeString, and a separator goes between values but
			// not after the last. For example, {"p", "s"} gives "_status IN ('p', 's')".
			int count = 1;
			for ( final String type : typeList ) {
				typeClause.append( DatabaseUtils.sqlEscapeString( type ) );
				if ( typeList.length != count ) {
					typeClause.append( ", " );
				}
				count++;
			}
			typeClause.append( ")" );

			Logger.log(
					getClass().getName(),
					"PlannedVisitsDAO - getCursorFromAllPlannedVisitsByCustomerAndStatus() - typeClause: "
							+ typeClause );
			selection = typeClause.toString();
		} else {
			// There is no type list
			return null;
		}

		final Cursor cursor = query( null, selection, null, null, orderBy );

		return cursor;

	}

	public final List<Visit> getPlannedVisitsByCustomerAndStatus(
			final long customerFKId, final String[] typeList ) {
		final List<Visit> lPlannedVisit = new ArrayList<Visit>();

		final Cursor cursor = getCursorByCustomerAndStatus( customerFKId,
				typeList );

		if ( cursor != null ) {

			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				while ( !cursor.isAfterLast() ) {
					final Visit plannedVisit = cursorToPlannedVisit( cursor );
					// Adding plannedVisit object into lPlannedVisit List
					lPlannedVisit.add( plannedVisit );
					cursor.moveToNext();
				}
			}
			// Closing cursor connection
			cursor.close();
		}

		return lPlannedVisit;
	}

	/**
	 * Get all the PlannedsVisits in the Database with status related to
	 * SyncStatus
	 * 
	 * @param syncStatusList
	 * @return list of visits
	 */
	public final List<Visit> getPlannedVisitsBySyncStatus(
			final String[] syncStatusList ) {

		final List<Visit> lPlannedVisit = new ArrayList<Visit>();

		final String orderBy = null;
		String selection = "";

		// Building the sql where statement for the status
		if ( syncStatusList != null ) {
			final StringBuilder typeClause = new StringBuilder();

			typeClause.append( "_syncStatus IN (" );
			int count = 1;
			for ( final String status : syncStatusList ) {
				typeClause.append( DatabaseUtils.sqlEscapeString( status ) );
				if ( syncStatusList.length != count ) {
					typeClause.append( ", " );
				}
				count++;
			}
			typeClause.append( ")" );

			Logger.log(
					getClass().getName(),
					"PlannedVisitsDAO - getAllPlannedVisitsWithSyncStatus() - typeClause: "
							+ typeClause );
			selection = typeClause.toString();
		}

		final Cursor cursor = query( null, selection, null, null, orderBy );

		if ( cursor != null ) {

			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				while ( !cursor.isAfterLast() ) {
					final Visit plannedVisit = cursorToPlannedVisit( cursor );
					// Adding plannedVisit object into lPlannedVisit List
					lPlannedVisit.add( plannedVisit );
					cursor.moveToNext();
				}
			}
			// Closing cursor connection
			cursor.close();
		}

		return lPlannedVisit;
	}

	public final List<Visit> getUnaccomplishedPlannedVisits() {
		final List<Visit> lPlannedVisit = new ArrayList<Visit>();

		// Both NULL and -1 count as "no accomplished visit yet". Matching only one of them would
		// miss rows saved either way.
		final Cursor cursor = query( null, "_accomplishedId"
				+ " IS NULL OR "
				+ "_accomplishedId"
				+ " = -1"

				, null, null, null );
		if ( cursor != null ) {
			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				while ( !cursor.isAfterLast() ) {
					final Visit plannedVisit = cursorToPlannedVisit( cursor );
					// Adding plannedVisit object into lPlannedVisit List
					lPlannedVisit.add( plannedVisit );
					cursor.moveToNext();
				}
			}
			// Closing cursor connection
			cursor.close();
		}

		// Returning always the list, if there is something inside or not
		return lPlannedVisit;
	}

	/**
	 * Get a PlannedVisit by the rowID
	 * 
	 * @param rowId
	 * @return the visit, or null if not found
	 */
	public final Visit getPlannedVisit( final long rowId ) {
		final Cursor cursor = queryById( rowId );

		if ( cursor == null ) {
			return null;
		}

		Visit plannedVisit;

		if ( cursor.getCount() > 0 ) {
			plannedVisit = cursorToPlannedVisit( cursor );
		} else {
			// Should return null if is not found in the database
			cursor.close();
			return null;
		}
		cursor.close();

		return plannedVisit;
	}

	/**
	 * Get a PlannedVisit by its foreign id
	 * 
	 * @param plannedVisitForeignId
	 *            long
	 * @return PlannedVisit
	 */
	public final Visit getPlannedVisitByForeignId(
			final long plannedVisitForeignId ) {

		// If several rows share the foreign id, only one of them is returned.
		final Cursor cursor = queryWhere( "_plannedVisitForeignId = "
				+ plannedVisitForeignId );

		if ( cursor == null ) {
			return null;
		}

		Visit plannedVisit;

		if ( cursor.getCount() > 0 ) {
			plannedVisit = cursorToPlannedVisit( cursor );
		} else {
			// Should return null if is not found in the database
			cursor.close();
			return null;
		}
		cursor.close();

		return plannedVisit;
	}

	/**
	 * Return the PlannedVisit row that have the same AccomplishedId
	 * 
	 * @param accomplishedId
	 *            long
	 * @return PlannedVisit
	 */
	public final Visit getPlannedVisitByAccomplishedId(
			final long accomplishedId ) {

		// The first matching row is used. savePlannedVisit relies on this to find the stored copy
		// of a visit that has no foreign id.
		final Cursor cursor = query( null, "_accomplishedId=" + accomplishedId,
				null, null, null );

		if ( cursor == null ) {
			return null;
		}

		Visit plannedVisit;
		if ( cursor.getCount() > 0 ) {
			plannedVisit = cursorToPlannedVisit( cursor );
		} else {
			// Should return null if is not found in the database
			cursor.close();
			return null;
		}
		cursor.close();

		return plannedVisit;
	}

	/**
	 * Started visits of a company with start time before the given time
	 * 
	 * @param beginTime
	 * @param companyFKId
	 * @return list of visits
	 */
	public final List<Visit> getActiveVisitsStartedBefore(
			final int beginTime, final long companyFKId ) {
		final List<Visit> lPv = new ArrayList<Visit>();

		// Only visits with status "s" or "soff" count as active. The parentheses keep the OR from
		// swallowing the time and company conditions.
		String selection =

		"(" + "_status = '" + "s' ";

		selection += " OR _status = 'soff' ) ";

		// The comparison is strict, so a visit starting exactly at beginTime is left out.
		selection += " AND _startTime < " + beginTime;

		selection += " AND _companyForeignId = " + companyFKId;

		final String orderBy = null;

		final Cursor cursor = query( null, selection, null, null, orderBy );

		if ( cursor == null ) {
			return lPv;
		}

		// starting the iteration
		if ( cursor.getCount() > 0 ) {

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				final Visit pv = cursorToPlannedVisit( cursor );

				// adding given visit into list of result
				lPv.add( pv );
				cursor.moveToNext();
			}
		}

		// closing the cursor
		cursor.close();

		return lPv;
	}

	/**
	 * 
	 * @param selection
	 * @param orderBy
	 * @return list of visits
	 */
	public final List<Visit> getPlannedVisitsWhere(
			final String selection, final String orderBy ) {
		final List<Visit> lPv = new ArrayList<Visit>();

		// The selection is used as given, so any values in it must already be escaped by the
		// caller.
		final Cursor cursor = query( null, selection, null, null, orderBy );

		if ( cursor == null ) {
			return lPv;
		}

		// starting the iteration
		if ( cursor.getCount() > 0 ) {

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				final Visit pv = cursorToPlannedVisit( cursor );

				// adding given visit into list of result
				lPv.add( pv );
				cursor.moveToNext();
			}
		}

		// closing the cursor
		cursor.close();

		return lPv;
	}

	/**
	 * Each row joins a visit with its customer and is loaded into a VisitDetails. Only the start
	 * time decides membership in the day window, and both bounds are inclusive.
	 */
	public final List<VisitDetails> getPlannedVisitsWithCustomersByInterval(
			final int dayStart, final int dayEnd, final long companyFKId ) {

		final List<VisitDetails> pVisit = new ArrayList<VisitDetails>();

		// The visit status is aliased _pStatus and the customer status _cStatus, because both
		// tables have a _status column and the loader needs them told apart. The LEFT JOIN keeps
		// visits whose customer is not stored, with the customer columns then null.
		String selection = "SELECT p._id as _id, c._id as _customerId,"
				+ " p._customerForeignId as _customerForeignId,"
				+ " p._accomplishedId as _accomplishedId,"
				+ " p._plannedVisitForeignId as _plannedVisitForeignId,"
				+ " p._status as _pStatus,"
				+ " p._companyForeignId as _companyForeignId,"
				+ " p._syncStatus as _syncStatus,"
				+ " c._name as _name,"
				+ " c._extraFields as _extraFields,"
				+ " c._status as _cStatus,"
				+ " c._weight as _weight,"
				+ " c._address as _address,"
				+ " c._addrNumber as _addrNumber,"
				+ " c._addrComp as _addrComp,"
				+ " c._addrArea as _addrArea,"
				+ " c._addrCity as _addrCity,"
				+ " c._addrState as _addrState,"
				+ " c._addrCountry as _addrCountry,"
				+ " c._addrCountryCode as _addrCountryCode,"
				+ " c._addrZipCode as _addrZipCode,"
				+ " c._locLatitude as _locLatitude,"
				+ " c._locLongitude as _locLongitude,"
				+ " c._foreignCode as _foreignCode,"
				+ " p._startTime as _startTime,"
				+ " p._endTime as _endTime,"
				+ " p._checkinTime as _checkinTime,"
				+ " p._checkoutTime as _checkoutTime,"
				+ " p._canceledTime as _canceledTime,"
				+ " p._waitTime as _waitTime,"
				+ " p._isWaiting as _isWaiting,"
				+ " p._duration as _duration,"
				+ " p._payload as _payload,"
				+ " p._userPayload as _userPayload,"
				+ " p._waitLastNotif as _waitLastNotif,"
				+ " p._dstOffset as _dstOffset  FROM  planned_visits p"
				+ " LEFT JOIN customers c ON c._customerForeignId = p._customerForeignId";

		// SQLite allows result-column aliases in WHERE, so _startTime and _companyForeignId here
		// refer to the visit columns selected above.
		selection += " WHERE _startTime >= " + dayStart + "";

		selection += " AND _startTime <= " + dayEnd + "";

		// Visits with status "i" are excluded from the day view.
		selection += " AND _pStatus != 'i'";

		selection += " AND _companyForeignId = " + companyFKId;

		selection += " ORDER BY _startTime asc";

		final Cursor cursor = rawQuery( selection, null );

		// Checking if query is successfull even if no row is found
		if ( cursor == null ) {
			return pVisit;
		}

		if ( cursor.getCount() > 0 ) {

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {

				final VisitDetails visit = new VisitDetails();

				visit.loadFromCursor( cursor );

				// adding given visit into list of result
				pVisit.add( visit );
				cursor.moveToNext();
			}

		}
		// closing the cursor
		cursor.close();

		return pVisit;
	}

	/**
	 * This is the joined counterpart of getActiveVisitsStartedBefore, with the same status and
	 * strict time rules, ordered by start time.
	 */
	public final List<VisitDetails> getStartedVisitsBefore(
			final int beginTime, final long companyFKId ) {

		final List<VisitDetails> pVisit = new ArrayList<VisitDetails>();

		String selection = "SELECT p._id as _id, c._id as _customerId,"
				+ " p._customerForeignId as _customerForeignId,"
				+ " p._accomplishedId as _accomplishedId,"
				+ " p._plannedVisitForeignId as _plannedVisitForeignId,"
				+ " p._status as _pStatus,"
				+ " p._companyForeignId as _companyForeignId,"
				+ " p._syncStatus as _syncStatus,"
				+ " c._name as _name,"
				+ " c._extraFields as _extraFields,"
				+ " c._status as _cStatus,"
				+ " c._weight as _weight,"
				+ " c._address as _address,"
				+ " c._addrNumber as _addrNumber,"
				+ " c._addrComp as _addrComp,"
				+ " c._addrArea as _addrArea,"
				+ " c._addrCity as _addrCity,"
				+ " c._addrState as _addrState,"
				+ " c._addrCountry as _addrCountry,"
				+ " c._addrCountryCode as _addrCountryCode,"
				+ " c._addrZipCode as _addrZipCode,"
				+ " c._locLatitude as _locLatitude,"
				+ " c._locLongitude as _locLongitude,"
				+ " c._foreignCode as _foreignCode,"
				+ " p._startTime as _startTime,"
				+ " p._endTime as _endTime,"
				+ " p._checkinTime as _checkinTime,"
				+ " p._checkoutTime as _checkoutTime,"
				+ " p._canceledTime as _canceledTime,"
				+ " p._waitTime as _waitTime,"
				+ " p._isWaiting as _isWaiting,"
				+ " p._duration as _duration,"
				+ " p._payload as _payload,"
				+ " p._userPayload as _userPayload,"
				+ " p._waitLastNotif as _waitLastNotif,"
				+ " p._dstOffset as _dstOffset  FROM  planned_visits p"
				+ " LEFT JOIN customers c ON c._customerForeignId = p._customerForeignId";

		// The parentheses keep the OR limited to the two status values.
		selection += " WHERE (_pStatus = 's' ";

		selection += " OR _pStatus = 'soff' ) ";

		selection += " AND _startTime < " + beginTime;

		selection += " AND _companyForeignId = " + companyFKId;

		selection += " ORDER BY _startTime asc";

		final Cursor cursor = rawQuery( selection, null );

		// Checking if query is successfull even if no row is found
		if ( cursor == null ) {
			return pVisit;
		}

		if ( cursor.getCount() > 0 ) {

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {

				final VisitDetails visit = new VisitDetails();

				visit.loadFromCursor( cursor );

				// adding given visit into list of result
				pVisit.add( visit );
				cursor.moveToNext();
			}

		}
		// closing the cursor
		cursor.close();

		return pVisit;
	}

	/**
	 * Cursor over the pending visits of a company in the given interval
	 * 
	 * @param beginTime
	 * @param endTime
	 * @param companyFKId
	 * @return cursor
	 */
	public final Cursor getPendingVisitsCursor( final int beginTime,
			final int endTime, final long companyFKId ) {

		// Pending is status "p", the same value savePlannedVisit treats as pending.
		final String TYPE_PENDING = "p";

		String selection = "SELECT p._id as _id, c._id as _customerId,"
				+ " p._customerForeignId as _customerForeignId,"
				+ " p._accomplishedId as _accomplishedId,"
				+ " p._plannedVisitForeignId as _plannedVisitForeignId,"
				+ " p._status as _pStatus,"
				+ " p._companyForeignId as _companyForeignId,"
				+ " p._syncStatus as _syncStatus,"
				+ " c._name as _name,"
				+ " c._extraFields as _extraFields,"
				+ " c._status as _cStatus,"
				+ " c._weight as _weight,"
				+ " c._address as _address,"
				+ " c._addrNumber as _addrNumber,"
				+ " c._addrComp as _addrComp,"
				+ " c._addrArea as _addrArea,"
				+ " c._addrCity as _addrCity,"
				+ " c._addrState as _addrState,"
				+ " c._addrCountry as _addrCountry,"
				+ " c._addrCountryCode as _addrCountryCode,"
				+ " c._addrZipCode as _addrZipCode,"
				+ " c._locLatitude as _locLatitude,"
				+ " c._locLongitude as _locLongitude,"
				+ " c._foreignCode as _foreignCode,"
				+ " p._startTime as _startTime,"
				+ " p._endTime as _endTime,"
				+ " p._checkinTime as _checkinTime,"
				+ " p._checkoutTime as _checkoutTime,"
				+ " p._canceledTime as _canceledTime,"
				+ " p._waitTime as _waitTime,"
				+ " p._isWaiting as _isWaiting,"
				+ " p._duration as _duration,"
				+ " p._payload as _payload,"
				+ " p._userPayload as _userPayload,"
				+ " p._waitLastNotif as _waitLastNotif,"
				+ " p._dstOffset as _dstOffset  FROM  planned_visits p"
				+ " LEFT JOIN customers c ON c._customerForeignId = p._customerForeignId";

		selection += " WHERE _pStatus = '" + TYPE_PENDING + "' ";

		selection += " AND _startTime >= " + beginTime;

		selection += " AND _startTime <= " + endTime;

		selection += " AND _companyForeignId = " + companyFKId;

		selection += " ORDER BY _id desc, ";
		selection += "_startTime desc";

		final Cursor cursor = rawQuery( selection, null );

		return cursor;

	}

	/**
	 * Method to get the Cursor for Pending Visits
	 * 
	 * @param companyFKId
	 * @return cursor
	 */
	public final Cursor getPendingVisitsCursorByCompany(
			final long companyFKId ) {

		String selection = "SELECT p._id as _id, c._id as _customerId,"
				+ " p._customerForeignId as _customerForeignId,"
				+ " p._accomplishedId as _accomplishedId,"
				+ " p._plannedVisitForeignId as _plannedVisitForeignId,"
				+ " p._status as _pStatus,"
				+ " p._companyForeignId as _companyForeignId,"
				+ " p._syncStatus as _syncStatus,"
				+ " c._name as _name,"
				+ " c._extraFields as _extraFields,"
				+ " c._status as _cStatus,"
				+ " c._weight as _weight,"
				+ " c._address as _address,"
				+ " c._addrNumber as _addrNumber,"
				+ " c._addrComp as _addrComp,"
				+ " c._addrArea as _addrArea,"
				+ " c._addrCity as _addrCity,"
				+ " c._addrState as _addrState,"
				+ " c._addrCountry as _addrCountry,"
				+ " c._addrCountryCode as _addrCountryCode,"
				+ " c._addrZipCode as _addrZipCode,"
				+ " c._locLatitude as _locLatitude,"
				+ " c._locLongitude as _locLongitude,"
				+ " c._foreignCode as _foreignCode,"
				+ " p._startTime as _startTime,"
				+ " p._endTime as _endTime,"
				+ " p._checkinTime as _checkinTime,"
				+ " p._checkoutTime as _checkoutTime,"
				+ " p._canceledTime as _canceledTime,"
				+ " p._waitTime as _waitTime,"
				+ " p._isWaiting as _isWaiting,"
				+ " p._duration as _duration,"
				+ " p._payload as _payload,"
				+ " p._userPayload as _userPayload,"
				+ " p._waitLastNotif as _waitLastNotif,"
				+ " p._dstOffset as _dstOffset  FROM  planned_visits p"
				+ " LEFT JOIN customers c ON c._customerForeignId = p._customerForeignId";

		selection += " WHERE _pStatus = 'p' ";

		selection += " AND _companyForeignId = " + companyFKId;

		selection += " ORDER BY _id desc, ";
		selection += "_startTime desc";

		final Cursor cursor = rawQuery( selection, null );

		return cursor;

	}

	/**
	 * 
	 * @param beginTime
	 * @param endTime
	 * @return list of visits
	 */
	public final List<Visit> getPlannedVisitsByInterval( final int beginTime,
			final int endTime ) {
		final List<Visit> lPv = new ArrayList<Visit>();

		String selection = null;

		final String orderBy = "_checkinTime asc ";


		// A visit is returned only when it lies wholly inside the window, meaning it starts at or
		// after beginTime and ends at or before endTime. Results are ordered by check-in time.
		selection = "_startTime >= '" + beginTime + "'"
				+ " AND "
				+ "_endTime <= '"
				+ endTime + "'";

		final Cursor cursor = query( null, selection, null, null, orderBy );

		if ( cursor == null ) {
			return lPv;
		}

		// starting the iteration
		if ( cursor.getCount() > 0 ) {

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				final Visit pv = cursorToPlannedVisit( cursor );

				// adding given visit into list of result
				lPv.add( pv );
				cursor.moveToNext();
			}
		}

		// closing the cursor
		cursor.close();

		return lPv;
	}

	/**
	 * 
	 * @param companyFKId
	 * @param beginTime
	 * @param endTime
	 * @return list of visits
	 */
	public final List<Visit> getPlannedVisitsByCompanyAndInterval(
			final long companyFKId, final int beginTime, final int endTime ) {
		final List<Visit> lPv = new ArrayList<Visit>();

		String selection = null;
		final String orderBy = "_checkinTime asc ";

		selection = "_startTime >= '" + beginTime + "'"
				+ " AND "
				+ "_endTime <= '"
				+ endTime + "'";

		// This has the same window rule as getPlannedVisitsByInterval, narrowed to one company.
		selection += " AND _companyForeignId = " + companyFKId;

		final Cursor cursor = query( null, selection, null, null, orderBy );

		if ( cursor == null ) {
			return lPv;
		}

		// starting the iteration
		if ( cursor.getCount() > 0 ) {

			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				final Visit pv = cursorToPlannedVisit( cursor );

				// adding given visit into list of result
				lPv.add( pv );
				cursor.moveToNext();
			}
		}

		// closing the cursor
		cursor.close();

		return lPv;
	}

	/**
	 * @return every planned visit, earliest start first
	 */
	public final List<Visit> getAllOrdered() {
		return getPlannedVisitsWhere( null, "_startTime asc" );
	}

	/**
	 * @return the company's planned visits with one of the given statuses, earliest start first
	 */
	public final List<Visit> getPlannedVisitsByCompanyAndArgs( final long companyId,
			final String[] statusList ) {
		final StringBuilder selection = new StringBuilder( "_companyForeignId = " + companyId );
		if ( statusList != null && statusList.length > 0 ) {
			selection.append( " AND _status IN (" );
			for ( int i = 0; i < statusList.length; i++ ) {
				selection.append( i > 0 ? ", " : "" ).append( DatabaseUtils.sqlEscapeString( statusList[i] ) );
			}
			selection.append( ")" );
		}
		return getPlannedVisitsWhere( selection.toString(), "_startTime asc" );
	}

	/**
	 * Get all the PlannedsVisits in the Database with one of the given
	 * statuses
	 * 
	 * @param syncStatusList
	 * @return list of visits
	 */
	public final List<Visit> getPlannedVisitsByStatus(
			final String[] syncStatusList ) {
		final List<Visit> lPlannedVisit = new ArrayList<Visit>();

		final Cursor cursor = getCursorByStatusInterval( syncStatusList );

		if ( cursor != null ) {

			if ( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				while ( !cursor.isAfterLast() ) {
					final Visit plannedVisit = cursorToPlannedVisit( cursor );
					// Adding pv object into lPv List
					lPlannedVisit.add( plannedVisit );
					cursor.moveToNext();
				}
			}
			// Closing cursor connection
			cursor.close();
		}
		return lPlannedVisit;
	}

	/**
	 * Get all the PlannedsVisits in the Database with one of the given
	 * statuses
	 * 
	 * @param typeList
	 * @return cursor
	 */
	private Cursor getCursorByStatusInterval( final String[] typeList ) {

		final String orderBy = null;

		// A null list leaves the selection empty. The name notwithstanding, no time interval is
		// applied.
		String selection = "";

		// Building the sql where statement for the status
		if ( typeList != null ) {
			final StringBuilder typeClause = new StringBuilder();

			typeClause.append( "_status IN (" );
			int count = 1;
			for ( final String type : typeList ) {
				typeClause.append( DatabaseUtils.sqlEscapeString( type ) );
				if ( typeList.length != count ) {
					typeClause.append( ", " );
				}
				count++;
			}
			typeClause.append( ")" );

			Logger.log(
					getClass().getName(),
					"PlannedVisitsDAO - getCursorAllPlannedVisitsWithStatusByInterval() - typeClause: "
							+ typeClause );
			selection = typeClause.toString();
		}

		final Cursor cursor = query( null, selection, null, null, orderBy );
		return cursor;
	}

	/**
	 * Method do translate from a cursor to the PlannedVisit object
	 * 
	 * @param cursor
	 * @return PlannedVisit
	 */
	private Visit cursorToPlannedVisit( final Cursor cursor ) {

		// A null or empty cursor yields null. Otherwise the row at the cursor's current position
		// is read, so callers walking a cursor must move it before each call.
		if ( ( cursor == null ) || ( cursor.getCount() <= 0 ) ) {
			return null;
		}

		final Visit plannedVisit = new Visit();

		// Column names here must match the keys written in savePlannedVisit.
		plannedVisit.setRowId( cursor.getLong( cursor
				.getColumnIndex( "_id" ) ) );

		plannedVisit.setPlannedVisitForeignId( cursor
				.getLong( cursor.getColumnIndex( "_plannedVisitForeignId" ) ) );

		plannedVisit
				.setCompanyForeignId( cursor.getLong( cursor
						.getColumnIndex( "_companyForeignId" ) ) );

		plannedVisit
				.setCustomerForeignId( cursor.getLong( cursor
						.getColumnIndex( "_customerForeignId" ) ) );

		plannedVisit
				.setAccomplishedId( cursor.getLong( cursor
						.getColumnIndex( "_accomplishedId" ) ) );

		plannedVisit.setPStatus( cursor
				.getString( cursor.getColumnIndex( "_status" ) ) );

		plannedVisit.setSyncStatus( cursor.getString( cursor
				.getColumnIndex( "_syncStatus" ) ) );

		plannedVisit
				.setStartTime( cursor.getInt( cursor
						.getColumnIndex( "_startTime" ) ) );

		plannedVisit.setEndTime( cursor.getInt( cursor
				.getColumnIndex( "_endTime" ) ) );

		plannedVisit.setDstOffset( cursor.getInt( cursor
				.getColumnIndex( "_dstOffset" ) ) );

		plannedVisit.setDuration( cursor.getInt( cursor
				.getColumnIndex( "_duration" ) ) );

		plannedVisit.setCheckinTime( cursor.getInt( cursor
				.getColumnIndex( "_checkinTime" ) ) );

		plannedVisit.setCheckoutTime( cursor.getInt( cursor
				.getColumnIndex( "_checkoutTime" ) ) );

		plannedVisit.setPayload( cursor.getString( cursor
				.getColumnIndex( "_payload" ) ) );

		plannedVisit.setIsWaiting( cursor
				.getInt( cursor.getColumnIndex( "_isWaiting" ) ) );

		plannedVisit.setWaitTime( cursor.getInt( cursor
				.getColumnIndex( "_waitTime" ) ) );

		// The record flags come from _canceledTime, the same column savePlannedVisit writes them
		// to.
		plannedVisit.setRecordFlags( cursor
				.getInt( cursor.getColumnIndex( "_canceledTime" ) ) );

		plannedVisit.setWaitLastNotif( cursor.getInt( cursor
				.getColumnIndex( "_waitLastNotif" ) ) );

		plannedVisit.setUserPayload( cursor.getString( cursor
				.getColumnIndex( "_userPayload" ) ) );

		plannedVisit.setRecordState( cursor.getInt( cursor
				.getColumnIndex( "_statusTime" ) ) );

		return plannedVisit;
	}
}
