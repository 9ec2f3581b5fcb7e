package com.brarinix.zoemob.api.data.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.brarinix.zoemob.api.db.DatabaseHelper;

public class ZmDataProvider extends ContentProvider {

	/**
	 * Created in onCreate; query obtains a readable database from it on each call.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * These instances are used here only to reach getAuthority, which returns the same resource
	 * string for every contract.
	 */
	private AlertsContract alertsContract;
	private NotificationsContract notificationsContract;
	private DevicesContract devicesContract;
	private ReadingsContract readingsContract;
	private DeviceCommunicationsContract deviceCommunicationsContract;
	private MessagesContract messagesContract;
	private PlannedVisitsContract plannedVisitsContract;
	private CustomersContract customersContract;
	private PlannedVisitsCustomersContract plannedVisitsCustomersContract;

	/**
	 * Match codes returned by uriMatcher; they also key mimeTypes. Code 0 is left for the root
	 * URI.
	 */
	private static final int ALERTS          = 1;
	private static final int NOTIFICATIONS   = 2;
	private static final int DEVICES         = 3;
	private static final int READINGS        = 4;
	private static final int DEV_COMM        = 5;
	private static final int MESSAGES        = 6;
	private static final int PLANNEED_VISIT  = 7;
	private static final int CUSTOMER        = 8;
	private static final int PLANNEED_VISIT_CUSTOMER = 9;

	/**
	 * Static and rebuilt on every onCreate, so all provider instances in a process share the last
	 * one built.
	 */
	private static UriMatcher uriMatcher;

	/**
	 * Maps a match code to its directory MIME type; codes with no entry map to null.
	 */
	private static SparseArray<String> mimeTypes;

	@Override
	public boolean onCreate() {
		// The helper only holds the context here; the database itself is opened later by query.
		dbHelper = new DatabaseHelper(getContext());

		// The contracts must be constructed before any getAuthority call below, because that
		// static method reads the context that these constructors store.
		alertsContract                  = new AlertsContract(getContext());
		deviceCommunicationsContract    = new DeviceCommunicationsContract(getContext());
		devicesContract                 = new DevicesContract(getContext());
		messagesContract 		        = new MessagesContract(getContext());
		notificationsContract           = new NotificationsContract(getContext());
		readingsContract                = new ReadingsContract(getContext());
		plannedVisitsContract		    = new PlannedVisitsContract(getContext());
		customersContract 				= new CustomersContract(getContext());
		plannedVisitsCustomersContract  = new PlannedVisitsCustomersContract(getContext());

		uriMatcher = new UriMatcher(0);
		mimeTypes = new SparseArray<String>();

		uriMatcher.addURI(alertsContract.getAuthority(), "alerts", ALERTS);
		uriMatcher.addURI(notificationsContract.getAuthority(), "notifications", NOTIFICATIONS);
		uriMatcher.addURI(devicesContract.getAuthority(), "devices", DEVICES);
		uriMatcher.addURI(readingsContract.getAuthority(), "readings", READINGS);
		uriMatcher.addURI(deviceCommunicationsContract.getAuthority(), "deviceCommunications", DEV_COMM);
		uriMatcher.addURI(messagesContract.getAuthority(), "messages", DEV_COMM);
		uriMatcher.addURI(customersContract.getAuthority(), "planned_visits", PLANNEED_VISIT);
		uriMatcher.addURI(customersContract.getAuthority(), "customers", CUSTOMER);
		uriMatcher.addURI(plannedVisitsCustomersContract.getAuthority(), "planned_visits_customers", PLANNEED_VISIT_CUSTOMER);

		// Each type has the form vnd.android.cursor.dir/vnd.<authority>.<table>, marking the
		// result as a set of rows, not a single item.
		mimeTypes.put(ALERTS, "vnd.android.cursor.dir/vnd." + alertsContract.getAuthority() + ".alerts");
		mimeTypes.put(NOTIFICATIONS, "vnd.android.cursor.dir/vnd." + notificationsContract.getAuthority() + ".notifications");
		mimeTypes.put(DEVICES, "vnd.android.cursor.dir/vnd." + devicesContract.getAuthority() + ".devices");
		mimeTypes.put(READINGS, "vnd.android.cursor.dir/vnd." + readingsContract.getAuthority() + ".readings");
		mimeTypes.put(DEV_COMM, "vnd.android.cursor.dir/vnd." + deviceCommunicationsContract.getAuthority() + ".deviceCommunications");
		mimeTypes.put(MESSAGES, "vnd.android.cursor.dir/vnd." + messagesContract.getAuthority() + ".messages");
		mimeTypes.put(PLANNEED_VISIT, "vnd.android.cursor.dir/vnd." + plannedVisitsContract.getAuthority() + ".planned_visits");
		mimeTypes.put(CUSTOMER, "vnd.android.cursor.dir/vnd." + customersContract.getAuthority() + ".customers");
		mimeTypes.put(PLANNEED_VISIT_CUSTOMER, "vnd.android.cursor.dir/vnd." + plannedVisitsCustomersContract.getAuthority() + ".planned_visits_customers");

		return true;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return mimeTypes.get(uriMatcher.match(uri));
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		// Nothing is deleted here, so this always reports zero rows.
		return 0;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		// No row is inserted, so no row URI is returned.
		return null;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The database is not closed here, because the returned cursor still reads from it.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor cursor = null;

    	switch (uriMatcher.match(uri)) {
    	case ALERTS:
    		// Perform a standard SQLite query
    		cursor = queryTables(db, "alerts", projection,
    							selection, selectionArgs, sortOrder);

			// Registering the URI lets observers of the cursor be told when
			// ContentResolver.notifyChange is called for it.
			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);

    		break;
    	case NOTIFICATIONS:
    		cursor = queryTables(db, "notifications", projection,
					selection, selectionArgs, sortOrder);

			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
    		break;
		case DEVICES:
    		cursor = queryTables(db, "devices", projection,
					selection, selectionArgs, sortOrder);

			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
    		break;
		case READINGS:
    		cursor = queryTables(db, "readings", projection,
					selection, selectionArgs, sortOrder);

			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
    		break;
		case DEV_COMM:
    		cursor = queryTables(db, "notifications", projection,
					selection, selectionArgs, sortOrder);

			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
    		break;
		case PLANNEED_VISIT:
			cursor = queryTables(db, "planned_visits", projection,
					selection, selectionArgs, sortOrder);

			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
			break;
		case CUSTOMER:
			cursor = queryTables(db, "customers", projection,
					selection, selectionArgs, sortOrder);

			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
			break;
		case PLANNEED_VISIT_CUSTOMER:
			// Each column is aliased to an unprefixed name so that cursor readers see plain names
			// such as _id and _name instead of p._id or c._name.
			String[] plannedVisitsCustomersColumns = {
					"p._id as _id", "c._id as _customerId",
					"p._customerForeignId as _customerForeignId", "p._accomplishedId as _accomplishedId",
					"p._plannedVisitForeignId as _plannedVisitForeignId", "p._status as _status",
					"p._companyForeignId as _companyForeignId", "p._status as _status", "p._syncStatus as _syncStatus",
					"c._name as _name",
					"c._weight as _weight", "c._address as _address", "c._addrNumber as _addrNumber",
					"c._addrComp as _addrComp", "c._addrArea as _addrArea", "c._addrCity as _addrCity",
					"c._addrState as _addrState", "c._addrCountry as _addrCountry", "c._addrCountryCode as _addrCountryCode",
					"c._addrZipCode as _addrZipCode", "c._locLatitude as _locLatitude",
					"c._locLongitude as _locLongitude",
					"p._startTime as _startTime", "p._endTime as _endTime", "p._checkinTime as _checkinTime",
					"p._checkoutTime as _checkoutTime", "p._waitTime as _waitTime", "p._isWaiting as _isWaiting",
					"p._duration as _duration", "p._payload as _payload", "p._waitLastNotif as _waitLastNotif"
			};
			// With a LEFT JOIN, a planned visit that has no matching customer still returns a row,
			// and its c. columns are null. The caller's selection and sortOrder apply to the
			// joined tables, so a column present in both, such as _id or _customerForeignId, needs
			// the p. or c. prefix.
			String plannedVisitsCustomersTables = "planned_visits p LEFT JOIN customers c ON "
					+ "c._customerForeignId = p._customerForeignId";

			cursor = queryTables(db, plannedVisitsCustomersTables, plannedVisitsCustomersColumns,
					selection, selectionArgs, sortOrder);
			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
			break;
		case UriMatcher.NO_MATCH:
    			throw new IllegalArgumentException("Query - Invalid URI:" + uri);
		default:
			// the root URI and codes without a table yield no cursor
			break;
    	}

    	// Null for the root URI and for any code without a case above.
    	return cursor;
	}

	/**
	 * No projection map is set, so the projection is passed through as given, and a null
	 * projection selects every column.
	 */
	private static Cursor queryTables(SQLiteDatabase db, String tables, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tables);
		// In strict mode the builder rejects a selection that tries to close its enclosing
		// parentheses and add further SQL.
		builder.setStrict(true);
		// The two nulls are groupBy and having, so rows are returned ungrouped.
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// No rows are changed, so the count is always zero.
		return 0;
	}
}
