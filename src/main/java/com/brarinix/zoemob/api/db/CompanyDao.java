package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs CRUD operations on the local companies table
 */
public final class CompanyDao extends BaseDao {

    public CompanyDao(final Context context) {
        super(context);
        // Every query and save in this class runs against the table named here.
        tableName = "companies";
    }

    /**
     * Inserts or updates the Company in the local database
     * @param company the company to persist
     * @return the result of saving the record
     */
    public long saveCompany(Company2 company) {
        // A negative foreign ID skips both lookups, so the company is saved under whatever local
        // ID it already carries.
        Company2 dbCompany = null;
        if (company.getCompanyForeignId() >= 0) {
            dbCompany = findByCompanyForeignId(company.getCompanyForeignId());
            if (dbCompany != null) {
                // Reusing the stored row's local ID makes the save below update that row instead
                // of adding a second row with the same foreign ID.
                company.setId(dbCompany.getId());
            }
            if (dbCompany == null && company.getId() >= 0) {
                // no record with this foreign ID: we search for the
                // Company using the local ID (_id) and check again
                // if the record exists by checking the foreign ID
                // (_companyForeignId)
                Cursor cursor = queryById(company.getId());
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        dbCompany = readCompany(cursor);
                    }
                    cursor.close();
                }
                if (dbCompany != null && dbCompany.getCompanyForeignId() >= 0) {
                    if (dbCompany.getCompanyForeignId() != company.getCompanyForeignId()) {
                        // the local ID belongs to another company: save as a new record
                        company.setId(-1);
                    }
                }
            }
        }

        // Every column is written on each save, so null fields in company overwrite the stored
        // values.
        ContentValues cv = new ContentValues();
        cv.put("_companyForeignId", company.getCompanyForeignId());
        cv.put("_status", company.getStatus());
        cv.put("_accountId", company.getAccountId());
        cv.put("_appUserId", company.getAppUserId());
        // getName is the getter for the value set by setName and read back from _name.
        cv.put("_name", company.getName());
        cv.put("_tradingName", company.getTradingName());
        cv.put("_languageCode", company.getLanguageCode());
        cv.put("_avatar", company.getAvatar());
        cv.put("_note", company.getNote());
        cv.put("_payload", company.getPayload());
        return super.saveRecord(cv, company.getId());
    }

    /**
     * Returns every company row. The list is empty, never null, when the table is empty or the
     * cursor is null, and the cursor is closed here.
     */
    public List<Company2> getWritableDb() {
        List<Company2> companies = new ArrayList<Company2>();
        Cursor cursor = queryAll();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    companies.add(readCompany(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return companies;
    }

    /**
     * Attempts reading a company using the given account
     * @param account the account ID
     * @return null if no record found
     */
    public Company2 findByAccountId(final long account) {
        // At most one company is returned per account, even if several rows carry it.
        String where = "_accountId = " + account;
        Company2 dbCompany = null;
        Cursor cursor = query(null, where, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                dbCompany = readCompany(cursor);
            }
            cursor.close();
        }
        return dbCompany;
    }


    /**
     * Returns null when no row has this foreign ID. saveCompany relies on that null to decide
     * whether a matching row exists.
     */
    public Company2 findByCompanyForeignId(long foreignId) {
        String where = "_companyForeignId = " + foreignId;
        Company2 dbCompany = null;
        Cursor cursor = query(null, where, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                dbCompany = readCompany(cursor);
            }
            cursor.close();
        }
        return dbCompany;
    }

    /**
     * Reads a cursor into a company
     * @param cursor the data provider
     * @return null if cursor is null or count = 0
     */
    private Company2 readCompany(Cursor cursor) {

        // Column names must match those written in saveCompany.
        if (cursor == null || cursor.getCount() <= 0) {
            return null;
        }

        Company2 company = new Company2();
        company.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        company.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
        company.setCompanyForeignId(cursor.getLong(cursor.getColumnIndex("_companyForeignId")));
        company.setAccountId(cursor.getLong(cursor.getColumnIndex("_accountId")));
        company.setAppUserId(cursor.getLong(cursor.getColumnIndex("_appUserId")));
        company.setName(cursor.getString(cursor.getColumnIndex("_name")));
        company.setTradingName(cursor.getString(cursor.getColumnIndex("_tradingName")));
        company.setLanguageCode(cursor.getString(cursor.getColumnIndex("_languageCode")));
        company.setAvatar(cursor.getString(cursor.getColumnIndex("_avatar")));
        company.setNote(cursor.getString(cursor.getColumnIndex("_note")));
        company.setPayload(cursor.getString(cursor.getColumnIndex("_payload")));
        return company;
    }

}
