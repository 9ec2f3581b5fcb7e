/*
 * Implements ItemStore over the visit result DAO. Each method fetches a DAO from DaoFactory
 * through openDao, opens it and delegates one call. openDao logs and returns null when the factory
 * denies access.
 */
package com.brarinix.zoemob.api.items;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitResultDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

public final class DaoItemStore implements ItemStore {

    private Context context;

    public DaoItemStore(Context context){
        this.context = context;
    }

    @Override
    public final long save(VisitResult2 record) {
        VisitResultDao dao = this.openDao();
        dao.open();
        dao.save(record);
        // Always returns 0, whatever the DAO stored.
        return 0;
    }

    @Override
    public final VisitResult2 getById(long recordId) {
        VisitResultDao dao = this.openDao();
        dao.open();
        return dao.findByVisitResultId(recordId);
    }

    @Override
    public final List<VisitResult2> listAll() {
        VisitResultDao dao = this.openDao();
        dao.open();
        return dao.listAll();
    }

    @Override
    public final List<VisitResult2> listRange(long accountId, long appUserId) {
        VisitResultDao dao = this.openDao();
        dao.open();
        // The range is whatever listApplicable selects for this account and app user.
        return dao.listApplicable(accountId, appUserId);
    }

    @Override
    public final List<VisitResult2> listByAccount(long accountId) {
        VisitResultDao dao = this.openDao();
        dao.open();
        return dao.listByAccount(accountId);
    }

    @Override
    public final int countByAccount(long accountId) {
        VisitResultDao dao = this.openDao();
        dao.open();
        dao.getTable();
        // Whatever the method name says, this deletes rows whose _accountId equals the argument
        // and returns the result of deleteWhere.
        return dao.deleteWhere("_accountId = " + accountId, null);
    }

    private VisitResultDao openDao(){
        VisitResultDao dao = null;
        try {
            dao = DaoFactory.getVisitResultDao(this.context);
        } catch (ZmFactoryAccessDeniedException e) {
            Logger.log(this.getClass().getName(), "Could not get DAO from factory");
        }
        return dao;
    }
}
