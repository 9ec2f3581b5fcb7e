/*
 * Declares storage operations for visit-type records: insert one, fetch by id, list by account or
 * all, and an account-scoped int operation.
 */
package com.brarinix.zoemob.api.account2;

import com.brarinix.zoemob.api.db.VisitTypeEntity;

import java.util.List;

public interface AccountStore {
	long insert(VisitTypeEntity visitType);

	VisitTypeEntity get(long visitTypeId);

	List<VisitTypeEntity> getByAccount(long accountId);

	List<VisitTypeEntity> getAll();

	int countByAccount(long accountId);
}
