/*
 * Declares the form persistence operations: inserting or replacing a Form, fetching and removing
 * by id, changing status per visit, counting, and listing queries filtered by visit id, form id,
 * cquizqid and the queued and devMode flags.
 */
package com.brarinix.zoemob.api.formdao;

import com.brarinix.zoemob.api.db.Form;

import java.util.List;

public interface FormDao {
	long insert(Form form);
	long insertOrReplace(Form form, boolean replace);
	Form findById(long id);
	void delete(long id);
	int countByVisitAndStatus(long visitId, String status);
	void updateStatus(long sourceId, String oldStatus, String newStatus);
	List<Form> listAll();
	List<Form> listBetween(long visitId, long formId);
	List<Form> listRange(long visitId, long formId, long cquizqid);
	List<Form> listRangeOrdered(long cquizqid, long formId);
	/**
	 * The implementation passes queued and devMode straight through to the database query.
	 */
	List<Form> listFiltered(boolean queued, boolean devMode, long visitId, long formId);
	List<Form> listFilteredPaged(boolean queued, boolean devMode, long visitId, long formId,
			long cquizqid);
	List<Form> listFilteredDesc(boolean queued, boolean devMode, long visitId, long formId);
	List<Form> listBetweenDesc(long visitId, long formId);
	List<Form> listPending();
	List<Long> listIds();
	int countForVisit(long visitId);
}
