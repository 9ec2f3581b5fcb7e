/*
 * Shared base for DAOs that each work on one SQLite table named by tableName, which a subclass
 * sets in its constructor before any query runs. The context, helper and database handle are
 * static, so every DAO instance shares one helper and the context of whichever DAO was built last.
 * Each read and write gets the database through getHelper and getWritableDb. Reads hand back a
 * cursor already moved to its first row, or null after a logged failure, while writes log failures
 * and return 0. notifyChanged then sends content-URI notifications and EventBus posts that the
 * subclass has placed in the instance fields.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.util.Logger;

public class BaseDao {
    /**
     * Overwritten by every constructor call; used to build the helper and to reach the content
     * resolver.
     */
    protected static Context appContext;
    protected static DatabaseHelper dbHelper;
    /**
     * Set only by open(); the query and write methods fetch the database from the helper instead
     * of reading this field.
     */
    protected static SQLiteDatabase database;
    /**
     * Posted on the default EventBus by notifyChanged when not null.
     */
    protected PhaseHolder eventObject;

    protected List<PhaseHolder> eventList = new ArrayList<PhaseHolder>();
    /**
     * Notified by notifyChanged and also by deleteAll, which ignores notifyUris and the events.
     */
    protected Uri notifyUri;
    protected List<Uri> notifyUris = new ArrayList<Uri>();
    /**
     * Left null here, yet count, delete, query and save all splice it into their SQL, so a
     * subclass must assign it in its constructor.
     */
    protected String tableName;

    public BaseDao(final Context context) {
        BaseDao.appContext = context;
    }

    /**
     * count(*) counts every row of the table; an empty table gives 0, as does a null cursor.
     */
    public final int count() {
        int count = 0;
        final String query = "select count(*) from " + this.tableName;
        final Cursor cursor = getWritableDb().rawQuery(query, null);
        if (cursor == null) {
            return count;
        }
        // The aggregate query yields exactly one row, so the first column of the first row holds
        // the count.
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * count(column) counts only rows whose column is not NULL. The where clause is raw SQL pasted
     * after WHERE, and null or empty means no filter; e.g. ("phone", "account_id = 3") builds
     * select count(phone) from T where account_id = 3.
     */
    public final int countColumn(final String columnName, final String whereClause) {
        String filler = "";
        int count = 0;
        String query = "select count(" + columnName + ") from " + this.tableName;
        filler = TextUtils.isEmpty(whereClause) ? "" : " where " + whereClause;
        query += filler;
        final Cursor cursor = getWritableDb().rawQuery(query, null);
        if (cursor == null) {
            return count;
        }
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Like countColumn but counts whole rows matching the raw clause, with null or empty counting
     * the whole table.
     */
    public final int countWhere(final String whereClause) {
        String filler = "";
        int count = 0;
        String query = "select count(*) from " + this.tableName;
        filler = TextUtils.isEmpty(whereClause) ? "" : " WHERE " + whereClause;
        query += filler;
        final Cursor cursor = getWritableDb().rawQuery(query, null);
        if (cursor == null) {
            return count;
        }
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public final int deleteAll() {
        // A null where clause makes SQLiteDatabase.delete remove every row and report how many it
        // removed.
        final int count = deleteWhere(null, null);
        if (this.notifyUri != null) {
            appContext.getContentResolver().notifyChange(this.notifyUri, null);
        }
        return count;
    }

    /**
     * Deletes the row whose row-id column equals id; a failure is logged as a warning and yields
     * 0, the same result as when no row matches.
     */
    public final int deleteById(final long id) {
        int count = 0;
        try {
            count = getWritableDb().delete(this.tableName, this.getHelper().KEY_ROWID + "=" + id, null);
        } catch (final Exception exc) {
            Logger.warn(getClass().getName(), "Could not delete record #" + id + ": " + exc.getMessage());
        }
        return count;
    }

    /**
     * whereArgs fill the ? placeholders in whereClause. No change notification is sent from here,
     * and a failure is logged as an error and returns 0.
     */
    public final int deleteWhere(final String whereClause, final String[] whereArgs) {
        int count = 0;
        try {
            count = getWritableDb().delete(this.tableName, whereClause, whereArgs);
        } catch (final Exception exc) {
            Logger.error(getClass().getName(), "Could not delete records:" + exc.getMessage());
        }
        return count;
    }

    /**
     * Get existing DB Helper instance or create a new one when helper == null
     *
     * @return DatabaseHelper
     */
    public final synchronized DatabaseHelper getHelper() {
        // Created once from appContext on first use and reused by every DAO afterwards.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(appContext);
        }
        return dbHelper;
    }

    private synchronized SQLiteDatabase getWritableDb() {
        // Asks the helper on every use rather than caching a handle.
        return this.getHelper().getWritableDatabase();
    }

    /**
     * Notifies the registered content URIs and posts the pending events.
     */
    public final void notifyChanged() {
        // Without a context there is no content resolver, so nothing is notified or posted.
        if (BaseDao.appContext == null) {
            return;
        }

        if (this.notifyUri != null) {
            BaseDao.appContext.getContentResolver().notifyChange(this.notifyUri, null);
        }

        if (this.notifyUris != null && this.notifyUris.size() > 0) {
            // Each URI in the list is notified in order after notifyUri. Neither the list nor the
            // events are cleared, so a repeat call repeats every notification and post.
            for (int i = 0; i < this.notifyUris.size(); i++) {
                BaseDao.appContext.getContentResolver().notifyChange(this.notifyUris.get(i), null);
            }
        }

        // Post the single event object
        if (this.eventObject != null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(this.eventObject);
        }

        // List of events being posted
        if (this.eventList != null && this.eventList.size() > 0) {
            for (final PhaseHolder ph : this.eventList) {
                org.greenrobot.eventbus.EventBus.getDefault().post(ph);
            }
        }

    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onEvent(final int whenObserved) {
    }

    public final String getTable() {
        return tableName;
    }

    public final synchronized void open() throws SQLException {
        // Throws SQLException if the database cannot be opened for writing.
        BaseDao.database = this.getWritableDb();
    }

    /**
     * A null limit means no row limit.
     */
    protected final Cursor query(final String[] columns, final String selection, final String groupBy, final String having,
                                 final String sortOrder) {
        // queryFull always gets null for limit.
        return this.queryFull(columns, selection, groupBy, having, sortOrder, null);
    }

    protected final Cursor queryAll() {
        return this.query(null, null, null, null, null);
    }

    /**
     * Selects the row whose row-id column equals id.
     */
    protected final Cursor queryById(final long id) {
        return this.queryWhere(this.getHelper().KEY_ROWID + "=" + id);
    }

    protected final Cursor queryFull(final String[] columns, final String selection, final String groupBy, final String having,
                                     final String sortOrder, final String limit) {
        Cursor cursor = null;

        try {
            // selectionArgs are null, so the selection must be complete SQL with its values
            // inlined.
            cursor = this.getWritableDb().query(this.tableName, columns, selection, null, groupBy, having, sortOrder, limit);
        } catch (final Exception exc) {
            Logger.warn(getClass().getName(), " query(): Could not get record(s): " + exc.getMessage());
            return null;
        }

        // Positions on the first row so callers that read a single record can take values at once;
        // on an empty result the cursor sits just past the end.
        cursor.moveToFirst();
        return cursor;
    }

    protected final Cursor queryOrdered(final String selection, final String sortOrder) {
        return this.query(null, selection, null, null, sortOrder);
    }

    protected final Cursor queryWhere(final String selection) {
        return this.query(null, selection, null, null, null);
    }

    /**
     * Public counterpart of queryFull for arbitrary SQL, with ? placeholders filled from arg, the
     * same null-on-failure rule and the cursor moved to its first row.
     */
    public final Cursor rawQuery(final String query, final String[] arg) {
        Cursor cursor = null;
        try {
            cursor = this.getWritableDb().rawQuery(query, arg);
        } catch (final Exception exc) {
            Logger.warn(getClass().getName(), " rawQuery(): Could not get record(s): " + exc.getMessage());
            return null;
        }
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * An id above 0 updates that row, and anything else, such as 0 or -1, inserts a new one.
     */
    protected final long saveRecord(final ContentValues values, final long id) {
        return this.saveOrUpdate(values, id, false);
    }

    /**
     * Returns the id of the row written, or 0 when nothing was written or an exception was caught.
     * With id 7 and a matching row, update reports 1 row and 7 comes back; with no row 7, update
     * reports 0 and the result is 0. With id 0 the row id from insert is passed through, which
     * SQLiteDatabase.insert makes -1 on error.
     */
    private long saveOrUpdate(final ContentValues values, final long id, final boolean override) {

        long currentId = 0;
        try {
            if (id > 0) {
                if (getWritableDb().update(this.tableName, values, this.getHelper().KEY_ROWID + "=" + id, null) == 1) {
                    currentId = id;
                } else {
                    currentId = 0;
                }
            } else {
                currentId = getWritableDb().insert(this.tableName, null, values);
            }
        } catch (final SQLiteConstraintException sqe) {
            Logger.error(getClass().getName(), "Could not save/update record - SQLiteConstraintException: " + sqe.getMessage());
            Logger.logException(sqe);
            return 0;
        } catch (final Exception exc) {
            Logger.error(getClass().getName(), "Could not save/update record: " + exc.getMessage());
            Logger.logException(exc);
            return 0;
        }
        return currentId;

    }

    /**
     * The selection is raw SQL with no arguments. Returns the number of rows changed, or 0 when an
     * SQLException is caught and logged.
     */
    protected final int updateWhere(final ContentValues values, final String selection) {
        int count = 0;
        try {
            count = getWritableDb().update(this.tableName, values, selection, null);
        } catch (final SQLException sqe) {
            Logger.error(getClass().getName(), "Could not update record - SQLiteConstraintException: " + sqe.getMessage());
        }
        return count;
    }

    protected final long insert(final ContentValues cv) {
        // Passing 0 as the id forces the insert path of saveOrUpdate.
        return this.saveOrUpdate(cv, 0, false);
    }
}
