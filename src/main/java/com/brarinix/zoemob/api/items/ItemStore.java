package com.brarinix.zoemob.api.items;

import com.brarinix.zoemob.api.db.VisitResult2;

import java.util.List;

/**
 * Storage for VisitResult2 records. ItemStoreFactory.create returns the DaoItemStore
 * implementation. There, listRange forwards to listApplicable, and countByAccount deletes the
 * account's rows and returns the result of deleteWhere.
 */
public interface ItemStore {
    /**
     * Saves the given record
     *
     * @param record The VisitResult2 object to be saved
     * @return Zero.
     */
    long save(VisitResult2 record);

    /**
     * Gets a VisitResult2 object by id
     *
     * @param recordId The id of the VisitResult2 to retrieve
     * @return The matching VisitResult2 object
     */
    VisitResult2 getById(long recordId);

    /**
     * Gets all the VisitResult2 entries
     *
     * @return A list of all the VisitResult2 records
     */
    List<VisitResult2> listAll();

    /**
     * Gets a list of VisitResult2 entries that applies to the given account and application user
     *
     * @param accountId The id of the account the records applies to
     * @param appUserId The id of the application user the records applies to
     * @return A list of VisitResult2 records that apply
     */
    List<VisitResult2> listRange(long accountId, long appUserId);

    /**
     * Gets the VisitResult2 entries of the given account
     *
     * @param accountId The id of the account the records applies to
     * @return A list of VisitResult2 records of that account
     */
    List<VisitResult2> listByAccount(long accountId);

    /**
     * Removes all the records matching the given accountId
     *
     * @param accountId The id of the account the records applies to
     */
    int countByAccount(long accountId);
}
