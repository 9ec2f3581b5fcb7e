package com.brarinix.zoemob.api.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local "zoeforce" database and creates its tables. The DAOs share one instance through
 * BaseDao.getHelper() and read the table and column names below through it.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    // AccountLogout deletes the database by this name, so the two must stay the same.
    private static final String DATABASE_NAME = "zoeforce";
    private static final int DATABASE_VERSION = 1;

    /**
     * Row id column of every table. BaseDao updates, deletes and finds rows by it.
     */
    public static final String KEY_ROWID = "_id";

    // accomplished visits (AccomplishedVisitTable)
    public static final String TABLE_ACCOMPLISHED_VISIT = "accomplished_visits";
    public static final String COLUMN_ID = KEY_ROWID;
    // CompanyStoreImpl deletes from this table with the literal "_customerId".
    public static final String COLUMN_CUSTOMER_ID = "_customerId";
    public static final String COLUMN_ACCOUNT_ID = "_accountId";
    public static final String COLUMN_APP_USER_ID = "_appUserId";
    public static final String COLUMN_ACCOMPLISHED_VISIT_ID = "_accomplishedVisitId";
    public static final String COLUMN_PAYLOAD = "_payload";
    public static final String COLUMN_START_TIME = "_startTime";
    public static final String COLUMN_END_TIME = "_endTime";
    // 0 while the visit is pending, 1 once it is synced.
    public static final String COLUMN_SYNC_WHERE = "_syncWhere";
    public static final String COLUMN_OCCUR_START_TIME = "_occurStartTime";
    public static final String COLUMN_OCCUR_END_TIME = "_occurEndTime";
    public static final String COLUMN_PROFF_NAME = "_proffName";
    public static final String COLUMN_PROFF_CATEGORY = "_proffCategory";
    public static final String COLUMN_QUIZZES_PAYLOAD = "_quizzesPayload";
    public static final String COLUMN_CUSTOMER_PAYLOAD = "_customerPayload";
    public static final String COLUMN_APP_USER_PAYLOAD = "_appUserPayload";
    public static final String COLUMN_TASKS_PAYLOAD = "_tasksPayload";
    public static final String COLUMN_ARRIVAL_PAYLOAD = "_arrivalPayload";
    public static final String COLUMN_START_PAYLOAD = "_startPayload";
    public static final String COLUMN_FINISH_PAYLOAD = "_finishPayload";
    public static final String COLUMN_DST_OFFSET = "_dstOffset";

    // alerts (AlertTable); the names match AlertsContract.alertColumns
    public static final String TABLE_ALERTS = "alerts";
    public static final String COLUMN_ALERT_ID = "_alertId";
    public static final String COLUMN_ALERT_STATUS = "_status";
    public static final String COLUMN_ALERT_TYPE = "_type";
    public static final String COLUMN_JSON_DATA = "_jsonData";
    public static final String COLUMN_SYNC_TIME = "_syncTime";
    public static final String COLUMN_ALERT_IS_TRIGGERED = "_is_triggered";

    // Row id column of customers and devices.
    public static final String COL_cID = KEY_ROWID;

    // customers (CustomerDao); the names match CustomersContract and the planned visit joins
    public static final String CUSTOMERS_TABLENAME = "customers";
    public static final String COL_CUST_CUSTOMERFOREIGNID = "_customerForeignId";
    public static final String COL_CUST_STATUS = "_status";
    public static final String COL_CUST_STAGE = "_stage";
    public static final String COL_CUST_TYPE = "_type";
    public static final String COL_CUST_ACCOUNTID = "_accountId";
    public static final String COL_CUST_NAME = "_name";
    public static final String COL_CUST_ADDRESS = "_address";
    public static final String COL_CUST_ADDRESSAREA = "_addrArea";
    public static final String COL_CUST_ADDRESSCITY = "_addrCity";
    public static final String COL_CUST_ADDRESSCOMP = "_addrComp";
    public static final String COL_CUST_ADDRESSCOUNTRY = "_addrCountry";
    public static final String COL_CUST_ADDRESSCOUNTRYCODE = "_addrCountryCode";
    public static final String COL_CUST_ADDRESSNUMBER = "_addrNumber";
    public static final String COL_CUST_ADDRESSSTATE = "_addrState";
    public static final String COL_CUST_ADDRESSZIPCODE = "_addrZipCode";
    public static final String COL_CUST_LOCATIONLATITUDE = "_locLatitude";
    public static final String COL_CUST_LOCATIONLONGITUDE = "_locLongitude";
    public static final String COL_CUST_WEIGHT = "_weight";
    public static final String COL_CUST_EXTRAFIELDS = "_extraFields";
    public static final String COL_CUST_PORTFOLIO = "_portfolio";
    public static final String COL_CUST_FOREIGNCODE = "_foreignCode";
    public static final String COL_CUST_CATEGORIES = "_categories";

    // devices (DeviceDao); the names match DevicesContract.deviceColumns
    public static final String DEVICES_TABLENAME = "devices";
    public static final String COL_CONFIGS_DEVICEID = "_deviceId";
    public static final String COL_CONFIGS_STATUS = "_status";
    public static final String COL_CONFIGS_SYNCTIME = "_syncTime";
    public static final String COL_CONFIGS_JSONDATA = "_jsonData";

    // readings (ReadingsDao) and settings (SettingsDao); the reading names match ReadingsContract
    public static final String _T_READINGS = "readings";
    public static final String _T_SETTINGS = "settings";
    public static final String _ROW_ID = KEY_ROWID;
    public static final String _ROW_DEVICE_ID = "_deviceId";
    public static final String _ROW_STATUS = "_status";
    public static final String _ROW_TIMESTAMP = "_timestamp";
    public static final String _ROW_CTIME = "_cTime";
    public static final String _ROW_JSON_DATA = "_jsonData";
    public static final String _ROW_HOUR = "_hour";
    public static final String _ROW_MINUTE = "_minute";
    public static final String _ROW_VISIBILITY = "_visibility";
    public static final String _ROW_KEY = "_key";
    public static final String _ROW_VALUE = "_value";

    // visit results (VisitResultDao) and visit types (VisitTypeDao)
    public static final String DATABASE_TABLE_VISIT_RESULT_REFACTORED = "visit_results";
    public static final String DATABASE_TABLE_VISIT_TYPE = "visit_types";
    // AccountStoreImpl and DaoItemStore delete from these tables with the literal "_accountId".
    public static final String ACCOUNT_ID = "_accountId";
    // Holds the customer's foreign id, or NULL when the record is not tied to a customer.
    public static final String CUSTOMER_ID = "_customerForeignId";
    public static final String MONTHLY_OCCURRENCE_TARGET = "_monthlyOccurrenceTarget";
    public static final String VISIT_RESULT_FOREIGN_ID = "_visitResultForeignId";
    public static final String VISIT_RESULT_DESC = "_desc";
    public static final String VISIT_RESULT_STATUS = "_status";
    public static final String MONTHLY_METRIC_TARGET = "_monthlyMetricTarget";
    public static final String VISIT_TYPE_RESTRICTION = "_visitTypeRestriction";
    public static final String VISIT_TYPE_FOREIGN_ID = "_visitTypeForeignId";
    public static final String VISIT_TYPE_DESC = "_desc";
    public static final String VISIT_TYPE_FULL_DESC = "_fullDesc";
    public static final String VISIT_TYPE_STATUS = "_status";

    // Every table gets the same autoincrement row id column first.
    private static final String ROWID_COLUMN = KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";

    // Tables whose DAOs name them and their columns only as literals.
    private static final String TABLE_APP_USERS = "app_users";
    private static final String TABLE_COMPANIES = "companies";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_CONTACT_METHODS = "contact_methods";
    private static final String TABLE_FILES = "files";
    private static final String TABLE_FORMS = "forms";
    private static final String TABLE_LIST = "list";
    private static final String TABLE_LIST_ITEMS = "list_items";
    private static final String TABLE_NOTIFICATIONS = "notifications";
    private static final String TABLE_PLANNED_VISITS = "planned_visits";
    private static final String TABLE_PLANNED_VISITS_IMAGES = "planned_visits_images";

    /**
     * Run in order by onCreate, one statement per table.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE " + TABLE_ACCOMPLISHED_VISIT + " ("
                    + ROWID_COLUMN
                    + COLUMN_CUSTOMER_ID + " INTEGER, "
                    + COLUMN_ACCOUNT_ID + " INTEGER, "
                    + COLUMN_APP_USER_ID + " INTEGER, "
                    + COLUMN_ACCOMPLISHED_VISIT_ID + " INTEGER, "
                    + COLUMN_PAYLOAD + " TEXT, "
                    + COLUMN_START_TIME + " INTEGER, "
                    + COLUMN_END_TIME + " INTEGER, "
                    + COLUMN_SYNC_WHERE + " INTEGER, "
                    + COLUMN_OCCUR_START_TIME + " INTEGER, "
                    + COLUMN_OCCUR_END_TIME + " INTEGER, "
                    + COLUMN_PROFF_NAME + " TEXT, "
                    + COLUMN_PROFF_CATEGORY + " TEXT, "
                    + COLUMN_QUIZZES_PAYLOAD + " TEXT, "
                    + COLUMN_CUSTOMER_PAYLOAD + " TEXT, "
                    + COLUMN_APP_USER_PAYLOAD + " TEXT, "
                    + COLUMN_TASKS_PAYLOAD + " TEXT, "
                    + COLUMN_ARRIVAL_PAYLOAD + " TEXT, "
                    + COLUMN_START_PAYLOAD + " TEXT, "
                    + COLUMN_FINISH_PAYLOAD + " TEXT, "
                    + COLUMN_DST_OFFSET + " INTEGER)",

            "CREATE TABLE " + TABLE_ALERTS + " ("
                    + ROWID_COLUMN
                    + COLUMN_ALERT_ID + " TEXT, "
                    + COLUMN_ALERT_STATUS + " TEXT, "
                    + COLUMN_ALERT_TYPE + " TEXT, "
                    + COLUMN_JSON_DATA + " TEXT, "
                    + COLUMN_SYNC_TIME + " INTEGER, "
                    + COLUMN_ALERT_IS_TRIGGERED + " INTEGER)",

            "CREATE TABLE " + TABLE_APP_USERS + " ("
                    + ROWID_COLUMN
                    + "_appUserForeignId INTEGER, "
                    + "_accountId INTEGER, "
                    + "_deviceId INTEGER, "
                    + "_status TEXT, "
                    + "_name TEXT, "
                    + "_jobTitle TEXT, "
                    + "_phoneNumber TEXT, "
                    + "_schedule TEXT, "
                    + "_config TEXT, "
                    + "_representedUsers TEXT)",

            "CREATE TABLE " + TABLE_COMPANIES + " ("
                    + ROWID_COLUMN
                    + "_companyForeignId INTEGER, "
                    + "_status TEXT, "
                    + "_accountId INTEGER, "
                    + "_appUserId INTEGER, "
                    + "_name TEXT, "
                    + "_tradingName TEXT, "
                    + "_languageCode TEXT, "
                    + "_avatar TEXT, "
                    + "_note TEXT, "
                    + "_payload TEXT)",

            "CREATE TABLE " + TABLE_CONTACTS + " ("
                    + ROWID_COLUMN
                    + "_customerForeignId INTEGER, "
                    + "_contactForeignId INTEGER, "
                    + "_name TEXT, "
                    + "_jobTitle TEXT, "
                    + "_birthday TEXT)",

            "CREATE TABLE " + TABLE_CONTACT_METHODS + " ("
                    + ROWID_COLUMN
                    + "_contactForeignId INTEGER, "
                    + "_customerForeignId INTEGER, "
                    + "_type TEXT, "
                    + "_value TEXT)",

            // No _companyForeignId or _startTime here: the planned visit joins filter on those
            // names unqualified, which must resolve to planned_visits alone.
            "CREATE TABLE " + CUSTOMERS_TABLENAME + " ("
                    + ROWID_COLUMN
                    + COL_CUST_CUSTOMERFOREIGNID + " INTEGER, "
                    + COL_CUST_STATUS + " TEXT, "
                    + COL_CUST_STAGE + " TEXT, "
                    + COL_CUST_TYPE + " TEXT, "
                    + COL_CUST_ACCOUNTID + " INTEGER, "
                    + COL_CUST_NAME + " TEXT, "
                    + COL_CUST_ADDRESS + " TEXT, "
                    + COL_CUST_ADDRESSAREA + " TEXT, "
                    + COL_CUST_ADDRESSCITY + " TEXT, "
                    + COL_CUST_ADDRESSCOMP + " TEXT, "
                    + COL_CUST_ADDRESSCOUNTRY + " TEXT, "
                    + COL_CUST_ADDRESSCOUNTRYCODE + " TEXT, "
                    + COL_CUST_ADDRESSNUMBER + " TEXT, "
                    + COL_CUST_ADDRESSSTATE + " TEXT, "
                    + COL_CUST_ADDRESSZIPCODE + " TEXT, "
                    + COL_CUST_LOCATIONLATITUDE + " REAL, "
                    + COL_CUST_LOCATIONLONGITUDE + " REAL, "
                    + COL_CUST_WEIGHT + " REAL, "
                    + COL_CUST_EXTRAFIELDS + " TEXT, "
                    + COL_CUST_PORTFOLIO + " TEXT, "
                    + COL_CUST_FOREIGNCODE + " TEXT, "
                    + COL_CUST_CATEGORIES + " TEXT)",

            "CREATE TABLE " + DEVICES_TABLENAME + " ("
                    + ROWID_COLUMN
                    + COL_CONFIGS_DEVICEID + " TEXT, "
                    + COL_CONFIGS_STATUS + " TEXT, "
                    + COL_CONFIGS_SYNCTIME + " INTEGER, "
                    + COL_CONFIGS_JSONDATA + " TEXT)",

            "CREATE TABLE " + TABLE_FILES + " ("
                    + ROWID_COLUMN
                    + "_status TEXT, "
                    + "_syncTime INTEGER, "
                    + "_type TEXT, "
                    + "_reading TEXT, "
                    + "_desc TEXT, "
                    + "_S3Key TEXT, "
                    + "_path TEXT)",

            "CREATE TABLE " + TABLE_FORMS + " ("
                    + ROWID_COLUMN
                    + "_status TEXT, "
                    + "_foreignId INTEGER, "
                    + "_required INTEGER, "
                    + "_order INTEGER, "
                    + "_when TEXT, "
                    + "_whereVisitTypes TEXT, "
                    + "_whereVisitResults TEXT, "
                    + "_whereVisitCancels TEXT, "
                    + "_visitId INTEGER, "
                    + "_done INTEGER, "
                    + "_receivedTime INTEGER, "
                    + "_answeredTime INTEGER, "
                    + "_title TEXT, "
                    + "_desc TEXT, "
                    + "_payload TEXT, "
                    + "_isPlannedVisit INTEGER, "
                    + "_answersPayload TEXT)",

            "CREATE TABLE " + TABLE_LIST + " ("
                    + ROWID_COLUMN
                    + "_foreignId INTEGER, "
                    + "_accountId INTEGER, "
                    + "_status TEXT, "
                    + "_title TEXT, "
                    + "_desc TEXT)",

            // _value is read back with getFloat, so it is stored as a number.
            "CREATE TABLE " + TABLE_LIST_ITEMS + " ("
                    + ROWID_COLUMN
                    + "_listId INTEGER, "
                    + "_foreignId INTEGER, "
                    + "_listForeignId INTEGER, "
                    + "_status TEXT, "
                    + "_code TEXT, "
                    + "_title TEXT, "
                    + "_desc TEXT, "
                    + "_value REAL)",

            // Shared by NotificationTable and NotificationDao, and read through the notifications,
            // deviceCommunications and messages content URIs.
            "CREATE TABLE " + TABLE_NOTIFICATIONS + " ("
                    + ROWID_COLUMN
                    + "_foreignId TEXT, "
                    + "_companyForeignId INTEGER, "
                    + "_status TEXT, "
                    + "_timestamp INTEGER, "
                    + "_syncTime INTEGER, "
                    + "_cTime INTEGER, "
                    + "_eventType TEXT, "
                    + "_where TEXT, "
                    + "_jsonData TEXT, "
                    + "_viewed INTEGER)",

            // _canceledTime holds the record flags and _statusTime the record state (see
            // PlannedVisitsDao.savePlannedVisit).
            "CREATE TABLE " + TABLE_PLANNED_VISITS + " ("
                    + ROWID_COLUMN
                    + "_plannedVisitForeignId INTEGER, "
                    + "_customerForeignId INTEGER, "
                    + "_companyForeignId INTEGER, "
                    + "_accomplishedId INTEGER, "
                    + "_status TEXT, "
                    + "_syncStatus TEXT, "
                    + "_duration INTEGER, "
                    + "_startTime INTEGER, "
                    + "_endTime INTEGER, "
                    + "_checkinTime INTEGER, "
                    + "_checkoutTime INTEGER, "
                    + "_payload TEXT, "
                    + "_waitTime INTEGER, "
                    + "_canceledTime INTEGER, "
                    + "_isWaiting INTEGER, "
                    + "_waitLastNotif INTEGER, "
                    + "_userPayload TEXT, "
                    + "_statusTime INTEGER, "
                    + "_dstOffset INTEGER)",

            "CREATE TABLE " + TABLE_PLANNED_VISITS_IMAGES + " ("
                    + ROWID_COLUMN
                    + "_visitId INTEGER, "
                    + "_status TEXT, "
                    + "_type TEXT, "
                    + "_visitType TEXT, "
                    + "_description TEXT, "
                    + "_reading TEXT, "
                    + "_statusTime INTEGER, "
                    + "_file TEXT, "
                    + "_thumb TEXT, "
                    + "_filePath TEXT)",

            "CREATE TABLE " + _T_READINGS + " ("
                    + ROWID_COLUMN
                    + _ROW_DEVICE_ID + " TEXT, "
                    + _ROW_STATUS + " TEXT, "
                    + _ROW_TIMESTAMP + " INTEGER, "
                    + _ROW_CTIME + " INTEGER, "
                    + _ROW_JSON_DATA + " TEXT, "
                    + _ROW_HOUR + " INTEGER, "
                    + _ROW_MINUTE + " INTEGER, "
                    + _ROW_VISIBILITY + " INTEGER)",

            "CREATE TABLE " + _T_SETTINGS + " ("
                    + ROWID_COLUMN
                    + _ROW_KEY + " TEXT, "
                    + _ROW_VALUE + " TEXT)",

            "CREATE TABLE " + DATABASE_TABLE_VISIT_RESULT_REFACTORED + " ("
                    + ROWID_COLUMN
                    + VISIT_RESULT_FOREIGN_ID + " INTEGER, "
                    + ACCOUNT_ID + " INTEGER, "
                    + CUSTOMER_ID + " INTEGER, "
                    + VISIT_RESULT_DESC + " TEXT, "
                    + VISIT_RESULT_STATUS + " TEXT, "
                    + MONTHLY_OCCURRENCE_TARGET + " INTEGER, "
                    + MONTHLY_METRIC_TARGET + " INTEGER, "
                    + VISIT_TYPE_RESTRICTION + " TEXT)",

            "CREATE TABLE " + DATABASE_TABLE_VISIT_TYPE + " ("
                    + ROWID_COLUMN
                    + VISIT_TYPE_FOREIGN_ID + " INTEGER, "
                    + ACCOUNT_ID + " INTEGER, "
                    + CUSTOMER_ID + " INTEGER, "
                    + VISIT_TYPE_DESC + " TEXT, "
                    + VISIT_TYPE_FULL_DESC + " TEXT, "
                    + VISIT_TYPE_STATUS + " TEXT, "
                    + MONTHLY_OCCURRENCE_TARGET + " INTEGER)",

            "CREATE TABLE tags ("
                    + ROWID_COLUMN
                    + "_companyId INTEGER, "
                    + "_visitId INTEGER, "
                    + "_tag TEXT)",

            "CREATE TABLE tasks ("
                    + ROWID_COLUMN
                    + "_plannedVisitId INTEGER, "
                    + "_task TEXT, "
                    + "_taskTime INTEGER, "
                    + "_status TEXT, "
                    + "_syncStatus TEXT, "
                    + "_answerType TEXT, "
                    + "_answer TEXT, "
                    + "_answerTime INTEGER, "
                    + "_filePath TEXT, "
                    + "_notifyTime INTEGER, "
                    + "_toleranceTime INTEGER, "
                    + "_secondsAfterStartTime INTEGER)",

            "CREATE TABLE visit_cancel_reasons ("
                    + ROWID_COLUMN
                    + "_foreignId INTEGER, "
                    + "_accountId INTEGER, "
                    + "_status TEXT, "
                    + "_desc TEXT, "
                    + "_fullDesc TEXT, "
                    + "_monthlyOccurTarget INTEGER)",

            "CREATE TABLE statistics ("
                    + ROWID_COLUMN
                    + "_timestamp TEXT, "
                    + "_status TEXT, "
                    + "_event TEXT, "
                    + "_action TEXT, "
                    + "_from TEXT, "
                    + "_content TEXT)",
    };

    /**
     * Every table created above, dropped by onUpgrade.
     */
    private static final String[] TABLE_NAMES = {
            TABLE_ACCOMPLISHED_VISIT,
            TABLE_ALERTS,
            TABLE_APP_USERS,
            TABLE_COMPANIES,
            TABLE_CONTACTS,
            TABLE_CONTACT_METHODS,
            CUSTOMERS_TABLENAME,
            DEVICES_TABLENAME,
            TABLE_FILES,
            TABLE_FORMS,
            TABLE_LIST,
            TABLE_LIST_ITEMS,
            TABLE_NOTIFICATIONS,
            TABLE_PLANNED_VISITS,
            TABLE_PLANNED_VISITS_IMAGES,
            _T_READINGS,
            _T_SETTINGS,
            DATABASE_TABLE_VISIT_RESULT_REFACTORED,
            DATABASE_TABLE_VISIT_TYPE,
            "tags",
            "tasks",
            "visit_cancel_reasons",
            "statistics",
    };

    /**
     * @param context
     *            any context; the database file is opened lazily on the first
     *            getWritableDatabase() or getReadableDatabase() call
     */
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates every table on a fresh database.
     *
     * @param db
     *            the database being created
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        for (final String statement : CREATE_TABLES) {
            db.execSQL(statement);
        }
    }

    /**
     * Drops every table and creates them again, so all stored data is lost on an upgrade.
     *
     * @param db
     *            the database being upgraded
     * @param oldVersion
     *            the version found on the device
     * @param newVersion
     *            DATABASE_VERSION
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        for (final String table : TABLE_NAMES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
