/*
 * Implements AccountStore by getting a VisitTypeDao from DaoFactory on each call, opening it and
 * forwarding to one DAO method. No DAO is kept between calls; the context field is the only state.
 * countByAccount passes an account-filtered where clause to the DAO's deleteWhere and returns its
 * int result.
 */
package com.brarinix.zoemob.api.account2;

import android.content.Context;

import com.brarinix.zoemob.api.db.VisitTypeDao;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

public final class AccountStoreImpl implements AccountStore {
	private Context context;

	public AccountStoreImpl(Context context) {
		this.context = context;
	}

	@Override
	public final long insert(VisitTypeEntity visitType) {
		VisitTypeDao dao = getDao();

		dao.open();
		dao.save(visitType);

		return 0;
	}

	@Override
	public final VisitTypeEntity get(long visitTypeId) {
		VisitTypeDao dao = getDao();

		dao.open();
		return dao.findByVisitTypeId(visitTypeId);
	}

	@Override
	public final List<VisitTypeEntity> getAll() {
		VisitTypeDao dao = getDao();

		dao.open();
		return dao.listAll();
	}

	@Override
	public final List<VisitTypeEntity> getByAccount(long accountId) {
		VisitTypeDao dao = getDao();

		dao.open();
		return dao.listByAccount(accountId);
	}

	@Override
	public final int countByAccount(long accountId) {
		VisitTypeDao dao = getDao();

		dao.open();
		dao.getHelper();
		return dao.deleteWhere("_accountId = " + accountId, null);
	}

	/**
	 * Logs and returns null when DaoFactory throws ZmFactoryAccessDeniedException; other
	 * exceptions propagate to the caller.
	 */
	private VisitTypeDao getDao() {
		VisitTypeDao dao = null;

		try {
			dao = DaoFactory.getVisitTypeDao(context);
		} catch (ZmFactoryAccessDeniedException e) {
			Logger.error(getClass().getName(), "Could not get DAO from factory");
		}
		
		return dao;
	}
}
