/*
 * Declares operations over customer visit records: insertion, lookup by id, customer or account,
 * paged reads, four sync triggers keyed by customer id, visit id, time range or nothing, and int
 * or Integer results per customer or overall.
 */
package com.brarinix.zoemob.api.company;

import com.brarinix.zoemob.api.db.CustomerVisitInfo;

import java.util.List;

public interface CompanyStore {
	long insert(CustomerVisitInfo customerVisit);
	void syncCompany(Long id);
	void syncCompanyById(Long id);
    void syncRange(Integer start, Integer end);
	void syncAll();

	CustomerVisitInfo getById(long id);

	List<CustomerVisitInfo> findByCustomer(long customerId);

	List<CustomerVisitInfo> findByAccount(long accountId);

	List<CustomerVisitInfo> findPage(long customerId, int page, int count);

	Integer countActive(long customerId);
	Integer countInactive(long customerId);
	int countByCustomer(long customerId);
	int countAll();
}
