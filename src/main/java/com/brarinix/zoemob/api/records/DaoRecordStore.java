/*
 * Implements RecordStore over the visit cancel reason DAO, fetching a DAO from DaoFactory for each
 * call and opening it before one delegated call. When openDao yields null after denied access,
 * each method returns a neutral value instead: 0, null or an empty list.
 */
package com.brarinix.zoemob.api.records;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.VisitCancelReason2;
import com.brarinix.zoemob.api.db.VisitCancelReasonDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.util.Collections;
import java.util.List;

public final class DaoRecordStore implements RecordStore {

    private Context context;

    public DaoRecordStore(Context context){
        this.context = context;
    }

    @Override
    public final long save(VisitCancelReason2 record) {
        VisitCancelReasonDao dao = this.openDao();
        if (dao == null) return 0;
        dao.open();
        dao.insertReason(record);
        // Returns 0 on both paths, so the value says nothing about the insert.
        return 0;
    }

    @Override
    public final VisitCancelReason2 getById(long recordId) {
        VisitCancelReasonDao dao = this.openDao();
        if (dao == null) return null;
        dao.open();
        return dao.findByForeignId(recordId);
    }

    @Override
    public final List<VisitCancelReason2> listByAccount(long accountId) {
        VisitCancelReasonDao dao = this.openDao();
        if (dao == null) return Collections.emptyList();
        dao.open();
        return dao.findByAccountId(accountId);
    }

    @Override
    public final int countByAccount(long accountId) {
        VisitCancelReasonDao dao = this.openDao();
        if (dao == null) return 0;
        dao.open();
        dao.getTable();
        // Removes rows whose _accountId matches and returns the value from deleteWhere.
        return dao.deleteWhere("_accountId = " + accountId, null);
    }

    private VisitCancelReasonDao openDao(){
        VisitCancelReasonDao dao = null;
        try {
            dao = DaoFactory.getVisitCancelReasonDao(this.context);
        } catch (ZmFactoryAccessDeniedException e) {
            Logger.log(this.getClass().getName(), "Could not get DAO from factory");
        }
        return dao;
    }
}
