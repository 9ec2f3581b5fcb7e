/*
 * Serves visit records by getting an AccomplishedVisitTable from DaoFactory on each call, opening
 * it and delegating to one of its methods on the caller's thread. The four sync methods instead
 * start a new thread per call that asks SyncFactory's ping sync for customer, visit, time-range or
 * recent data, and they return at once with no result or completion signal. The count methods
 * return other DAO results: countActive and countInactive return findBoundaryVisitStartTime with
 * true or false, countByCustomer returns deleteWhere's result for that customer, and countAll
 * returns deleteAll's result.
 */
package com.brarinix.zoemob.api.company;

import android.content.Context;

import com.brarinix.zoemob.api.db.AccomplishedVisitTable;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

public final class CompanyStoreImpl implements CompanyStore {
	private Context context;

	public CompanyStoreImpl(Context context) {
		this.context = context;
	}

	@Override
	public final long insert(CustomerVisitInfo customerVisit) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		return dao.insertVisit(customerVisit);
	}

	/**
	 * Loads companies on a background thread.
	 */
    public final void syncCompany(final Long id) {
		// Each call starts its own thread, so repeated calls can run syncs at the same time. Only
		// ZmFactoryAccessDeniedException is caught, and the log tag comes from getClass() of the
		// anonymous Runnable, not from this class.
		new Thread(new Runnable() {
			@Override
			public final void run() {
                try {
                    SyncFactory.getPingSync(context).syncByCustomerId(id);
                } catch (ZmFactoryAccessDeniedException e) {
                    Logger.error(getClass().getName(), "Error to load companies sync()");
                }
			}
		}).start();
	}

    /**
     * Uses the same threading as syncCompany, but the id goes to syncByVisitId.
     */
    public final void syncCompanyById(final Long id) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    SyncFactory.getPingSync(context).syncByVisitId(id);
                } catch (ZmFactoryAccessDeniedException e) {
                    Logger.error(getClass().getName(), "Error to load companies sync()");
                }
            }
        }).start();
    }

    /**
     * start and end are captured as final so the Runnable can read them, and they reach
     * syncByTimeRange unchanged.
     */
    public final void syncRange(final Integer start, final Integer end) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    SyncFactory.getPingSync(context).syncByTimeRange(start, end);
                } catch (ZmFactoryAccessDeniedException e) {
                    Logger.error(getClass().getName(), "Error to load companies sync()");
                }
            }
        }).start();
    }

    /**
     * Calls syncRecent with no filter and, like the other sync methods, returns without waiting
     * for the sync.
     */
    public final void syncAll() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    SyncFactory.getPingSync(context).syncRecent();
                } catch (ZmFactoryAccessDeniedException e) {
                    Logger.error(getClass().getName(), "Error to load companies sync()");
                }
            }
        }).start();
    }

	@Override
	public final List<CustomerVisitInfo> findByCustomer(long customerId) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		return dao.getSyncedVisitsForCustomer(customerId);
	}

	@Override
	public final List<CustomerVisitInfo> findByAccount(long accountId) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		return dao.getPendingVisits(accountId);
	}

	@Override
	public final List<CustomerVisitInfo> findPage(long customerId, int page, int count) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		// page and count are passed unchanged; this method does no offset arithmetic or bounds
		// checks.
		return dao.getVisitsInRange(customerId, page, count);
	}

	@Override
	public final Integer countInactive(long customerId) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		// Passes false as the flag; countActive is identical except that it passes true.
		return dao.findBoundaryVisitStartTime(false, customerId);
	}

	@Override
	public final Integer countActive(long customerId) {
		AccomplishedVisitTable dao = getDao();
	
		dao.open();
		return dao.findBoundaryVisitStartTime(true, customerId);
	}

	@Override
	public final int countByCustomer(long customerId) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		dao.getHelper();
		return dao.deleteWhere("_customerId = " + customerId, null);
	}

	@Override
	public final int countAll() {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		return dao.deleteAll();
	}

	@Override
	public final CustomerVisitInfo getById(long id) {
		AccomplishedVisitTable dao = getDao();

		dao.open();
		return dao.getVisitByVisitId(id);
	}

	/**
	 * Logs and returns null when DaoFactory throws ZmFactoryAccessDeniedException.
	 */
	private AccomplishedVisitTable getDao() {
		AccomplishedVisitTable dao = null;

		try {
			dao = DaoFactory.getAccomplishedVisitTable(context);
		} catch (ZmFactoryAccessDeniedException e) {
			Logger.error(getClass().getName(), "Could not get DAO from factory");
		}

		return dao;
	}
}
