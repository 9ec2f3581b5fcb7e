/*
 * Stores Alert2 fence records through an AlertTable that is fetched from DaoFactory on each call
 * and opened before use. Every DAO-backed method returns a neutral value (null, -1 or nothing)
 * when the DAO cannot be obtained. sync refreshes alerts from the device sync at most once per
 * 1800-second window. AlertsHandler reads fences through getAll and writes state changes through
 * save.
 */
package com.brarinix.zoemob.api.fence;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.brarinix.zoemob.api.db.Alert2;
import com.brarinix.zoemob.api.db.AlertTable;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.sync.AlertsSync;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;

final class FenceStoreImpl implements FenceStore {
    private Context context;

    FenceStoreImpl(Context context) {
        this.context = context;
    }

    @Override
    public final Alert2 getByName(String name) {
        AlertTable dao = getDao();

        if (dao == null) {
            return null;
        }

        dao.open();
        return dao.findAlertByAlertId(name);
    }

    /**
     * Alias of getByName; both look the name up with findAlertByAlertId.
     */
    @Override
    public final Alert2 findByName(String name) {
        return getByName(name);
    }

    @Override
    public final Alert2 getById(long id) {
        AlertTable dao = getDao();

        if (dao == null) {
            return null;
        }

        dao.open();
        return dao.findAlertByRecordId(id);
    }

    @Override
    public final SparseArray<Alert2> getAll() {
        AlertTable dao = getDao();

        if (dao == null) {
            return null;
        }

        dao.open();

        // getWritableDb returns the alerts keyed by int. An empty result becomes null, so callers
        // test for null rather than for size zero.
        SparseArray<Alert2> alerts = dao.getWritableDb();
        if (alerts.size() == 0) {
            return null;
        }

        return alerts;
    }

    /**
     * Catches any Exception from the factory, logs it and returns null, which each public method
     * checks before use.
     */
    private AlertTable getDao() {
        AlertTable dao = null;

        try {
            dao = DaoFactory.getAlertTable(context);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Could not get DAO from factory");
        }

        return dao;
    }

    /**
     * Fetches the alerts unless the last sync is less than 1800 seconds old.
     */
    @Override
    public final void sync() {
        try {
            AlertsSync sync = SyncFactory.getDeviceSync(context);

            sync.disable();
            
			int lastSyncTime = sync.getLastSyncTime();
            int currentTime = CommonUtils.currentSeconds();

            // A lastSyncTime of 0 or below means no recorded sync, so the fetch goes ahead.
            // Otherwise, with lastSyncTime 1000, a call at 2800 still returns (2800 <= 2800) and a
            // call at 2801 fetches.
            if (lastSyncTime > 0 && currentTime <= (lastSyncTime + 1800)) {
                return;
            }
            
            sync.fetchAlerts();
        } catch (Exception e) {
            // Any exception, including one from the factory, is logged and dropped, so sync never
            // throws.
            Log.e(getClass().getName(), "Error: " + e.getMessage());
        }
    }

    @Override
    public final void clear() {
        AlertTable dao = getDao();

        if (dao == null) {
            return;
        }

        dao.open();
        dao.deleteAll();
    }

    @Override
    public final long save(Alert2 model) {
        AlertTable dao = getDao();

        if (dao == null) {
            return -1;
        }

        dao.open();
        // Returns insertAlert's result, or -1 when no DAO is available.
        return dao.insertAlert(model);
    }
}
