package com.brarinix.zoemob.api.db;

/**
 * Value holder for an app user. Ids default to -1 and strings to null until set, and setters store
 * exactly what they receive.
 */
public class AppUser2 extends EntityBase {

    /**
     * rowId and appUserId are separate values. toString prints rowId as "id" and appUserId as
     * "appUserForeignId".
     */
    private long rowId = -1;

    private long appUserId = -1;

    private long accountId = -1;

    private long customerId = -1;

    private String name = null;

    private String jobTitle = null;

    private String phoneNumber = null;

    private String status = null;

    private String schedule = null;

    /**
     * PanelAccess.hasFlag parses config as a JSON object of flags.
     */
    private String config = null;

    /**
     * PanelAccess parses this field as a JSON array of represented-user objects, not as a URL.
     */
    private String avatarUrl = null;

    /**
     * @return the rowId
     */
    public final long getRowId() {
        return rowId;
    }

    /**
     * @param rowId
     *            the rowId to set
     */
    public final void setRowId(final long rowId) {
        this.rowId = rowId;
    }

    /**
     * @return the appUserId
     */
    public final long getAppUserId() {
        return appUserId;
    }

    /**
     * @param appUserId
     *            the appUserId to set
     */
    public final void setAppUserId(final long appUserId) {
        this.appUserId = appUserId;
    }

    /**
     * @return the accountId
     */
    public final long getAccountId() {
        return accountId;
    }

    /**
     * @param accountId
     *            the accountId to set
     */
    public final void setAccountId(final long accountId) {
        this.accountId = accountId;
    }

    /**
     * @return the customerId
     */
    public final long getCustomerId() {
        return customerId;
    }

    /**
     * @param customerId
     *            the customerId to set
     */
    public final void setCustomerId(final long customerId) {
        this.customerId = customerId;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the jobTitle
     */
    public final String getJobTitle() {
        return jobTitle;
    }

    /**
     * @param jobTitle
     *            the jobTitle to set
     */
    public final void setJobTitle(final String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * @return the phoneNumber
     */
    public final String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @param phoneNumber
     *            the phoneNumber to set
     */
    public final void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @return the status
     */
    public final String getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public final void setStatus(final String status) {
        this.status = status;
    }

    /**
     * @return the schedule
     */
    public final String getSchedule() {
        return schedule;
    }

    /**
     * @param schedule
     *            the schedule to set
     */
    public final void setSchedule(final String schedule) {
        this.schedule = schedule;
    }

    /**
     * @return the config
     */
    public final String getConfig() {
        return config;
    }

    /**
     * @param config
     *            the config to set
     */
    public final void setConfig(final String config) {
        this.config = config;
    }

    /**
     * @return the avatarUrl
     */
    public final String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * @param avatarUrl
     *            the avatarUrl to set
     */
    public final void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String toString() {
        // customerId and avatarUrl are left out of the output, while config and phoneNumber are
        // printed as they are. The prefix reads AppUserDTO, not the class name, which matters when
        // searching logs.
        return "AppUserDTO{"
                + "id=" + rowId
                + ", appUserForeignId=" + appUserId
                + ", accountId=" + accountId
                + ", name='" + name + '\''
                + ", jobTitle='" + jobTitle + '\''
                + ", phoneNumber='" + phoneNumber + '\''
                + ", status='" + status + '\''
                + ", schedule='" + schedule + '\''
                + ", config='" + config + '\''
                + '}';
    }
}
