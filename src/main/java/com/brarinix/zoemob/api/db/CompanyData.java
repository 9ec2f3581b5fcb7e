/*
 * Holds the fields of one companies row, including the raw JSON payload that Company2 parses. The
 * four ids start at -1 and the text fields start null. CompanyDao treats id and companyForeignId
 * below zero as not set when it decides whether to update an existing row or save a new one.
 */
package com.brarinix.zoemob.api.db;

public class CompanyData extends EntityBase {
    /**
     * CompanyDao copies the matching row's _id here before saving, and resets it to -1 when that
     * local id belongs to a different company.
     */
    private long id = -1;
    /**
     * When this is 0 or more, CompanyDao first looks for an existing row with the same
     * _companyForeignId.
     */
    private long companyForeignId = -1;
    private long accountId = -1;
    private long appUserId = -1;
    private String status = null;
    private String name = null;
    private String tradingName = null;
    private String avatar = null;
    private String languageCode = null;
    private String note = null;
    /**
     * Kept as raw JSON text; Company2.parsePlanners reads its "planners" array.
     */
    private String payload = null;

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final long getCompanyForeignId() {
        return companyForeignId;
    }

    public final void setCompanyForeignId(long companyForeignId) {
        this.companyForeignId = companyForeignId;
    }

    public final long getAccountId() {
        return accountId;
    }

    public final void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /**
     * Pairs with setName.
     */
    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getTradingName() {
        return tradingName;
    }

    public final void setTradingName(String tradingName) {
        this.tradingName = tradingName;
    }

    public final String getLanguageCode() {
        return languageCode;
    }

    public final void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public final String getNote() {
        return note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final String getPayload() {
        return payload;
    }

    public final void setPayload(String payload) {
        this.payload = payload;
    }

    public final long getAppUserId() {
        return appUserId;
    }

    public final void setAppUserId(long appUserId) {
        this.appUserId = appUserId;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // Prints every field, so the full note and payload text appear wherever this string is
        // logged.
        return "CompanyDTO{" +
                "id=" + id +
                ", companyForeignId=" + companyForeignId +
                ", accountId=" + accountId +
                ", appUserId=" + appUserId +
                ", status='" + status + '\'' +
                ", name='" + name + '\'' +
                ", tradingName='" + tradingName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", languageCode='" + languageCode + '\'' +
                ", note='" + note + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
