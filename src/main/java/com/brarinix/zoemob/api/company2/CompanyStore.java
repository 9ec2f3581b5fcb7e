package com.brarinix.zoemob.api.company2;

import com.brarinix.zoemob.api.db.Company2;

import java.util.List;

/**
 * Accessing Company's info
 *
 */
public interface CompanyStore {

    /**
     * Add a company
     */
    long add(Company2 company);

    /**
     * Get a company by id
     */
    Company2 getById(long id);

    /**
     * Get the company of an app user (the user's profile in the account header)
     */
    Company2 getByAppUserId(long appUserId);

    /**
     * Get all companies
     */
    List<Company2> getAll();

    /**
     * Get a company by foreign id
     */
    Company2 getByForeignId(long id);

    /**
     * Sync companies
     */
    void sync();

    int countByAccount(long accountId);

}
