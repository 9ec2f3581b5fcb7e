package com.brarinix.zoemob.api.records;

import com.brarinix.zoemob.api.db.VisitCancelReason2;

import java.util.List;

/**
 * Storage for VisitCancelReason2 records. RecordStoreFactory.create returns the DaoRecordStore
 * implementation. In it, countByAccount deletes the account's rows and returns the result of
 * deleteWhere.
 */
public interface RecordStore {
    /**
     * Saves the given record
     *
     * @param record The VisitCancelReason2 object to be saved
     * @return Zero.
     */
    long save(VisitCancelReason2 record);

    /**
     * Gets a VisitCancelReason2 object by id
     *
     * @param recordId The id of the VisitCancelReason2 to retrieve
     * @return The matching VisitCancelReason2 object
     */
    VisitCancelReason2 getById(long recordId);

    /**
     * Gets the VisitCancelReason2 entries of the given account
     *
     * @param accountId The id of the account the records applies to
     * @return A list of VisitCancelReason2 entries of that account
     */
    List<VisitCancelReason2> listByAccount(long accountId);

    /**
     * Removes all the records matching the given accountId
     *
     * @param accountId The id of the account the records applies to
     */
    int countByAccount(long accountId);
}
