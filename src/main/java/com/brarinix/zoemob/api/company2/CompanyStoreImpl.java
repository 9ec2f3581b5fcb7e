/*
 * Provides company storage over a CompanyDao that DaoFactory supplies on each call. Each
 * DAO-backed method gets a fresh DAO through getDao, calls open, then makes one DAO call, so only
 * the Context is kept between calls. getByAppUserId is built on getAll and filters the list in
 * memory. sync hands work to the status sync from SyncFactory and only logs errors.
 */
package com.brarinix.zoemob.api.company2;

import android.content.Context;

import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CompanyDao;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

/**
 * Implement companies's info
 *
 */
public final class CompanyStoreImpl implements CompanyStore {

    /**
     * Context.
     */
    private Context context;

    /**
     * Constructor
     */
    public CompanyStoreImpl(Context c){
        // The context is the only state and is passed to DaoFactory and SyncFactory on every call.
        context = c;
    }

    /*
     * (non-Javadoc)
     * @see com.brarinix.zoemob.api.company2.CompanyStore#add(com.brarinix.zoemob.api.db.Company2)
     */
    @Override
    public final long add(Company2 company){
        // The DAO is opened before any save or query, and every DAO-backed method here keeps this
        // getDao, open, call order.
        CompanyDao dao = getDao();
        dao.open();
        return dao.saveCompany(company);
    }

    /*
     * (non-Javadoc)
     * @see com.brarinix.zoemob.api.company2.CompanyStore#getAll()
     */
    @Override
    public final List<Company2> getAll(){
        CompanyDao dao = getDao();
        dao.open();
        return dao.getWritableDb();
    }

    /*
     * (non-Javadoc)
     * @see com.brarinix.zoemob.api.company2.CompanyStore#getByAppUserId(long)
     */
    @Override
    public final Company2 getByAppUserId(long appUserId){
        // Scans every company that getAll returns and returns the first match, so when several
        // share an app user id the earliest in list order wins. An empty list, or no match, gives
        // null.
        for (Company2 company : getAll()) {
            if (company.getAppUserId() == appUserId) {
                return company;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.brarinix.zoemob.api.company2.CompanyStore#getById(long)
     */
    @Override
    public final Company2 getById(long id){
        CompanyDao dao = getDao();
        dao.open();
        return dao.findByCompanyForeignId(id);
    }

    /*
     * (non-Javadoc)
     * @see com.brarinix.zoemob.api.company2.CompanyStore#getByForeignId(long)
     */
    @Override
    public final Company2 getByForeignId(long id){
        CompanyDao dao = getDao();
        dao.open();
        return dao.findByAccountId(id);
    }

    @Override
    public final int countByAccount(long accountId) {
    	CompanyDao dao = getDao();
        dao.open();
        dao.getHelper();
        return dao.deleteWhere("_accountId = " + accountId, null);
    }
    
    /**
     * Gets DAO object by the factory.
     *
     * @return CompanyDao object.
     */
    private CompanyDao getDao() {
        // Starts as null so that when the factory throws ZmFactoryAccessDeniedException the error
        // is logged and null is returned instead of the exception propagating.
        CompanyDao dao = null;
        try {
            dao = DaoFactory.getCompanyDao(context);
        } catch (ZmFactoryAccessDeniedException e) {
            Logger.logError(this.getClass().getName() , "Could not get DAO from factory");
        }

        return dao;
    }

    /*
     * (non-Javadoc)
     * @see com.brarinix.zoemob.api.company2.CompanyStore#sync()
     */
    @Override
    public final void sync() {
        try {
            // The false flag is passed unchanged to the status sync. A factory failure is logged
            // and swallowed, so the caller gets no signal.
            SyncFactory.getStatusSync(context).sync(false);
        } catch (ZmFactoryAccessDeniedException e) {
            Logger.logError(getClass().getName(), "Error to load companies sync()");
        }
    }

}
