package com.brarinix.zoemob.api.db;

/**
 * Database entity holding visit record data
 */
public class VisitRecord extends EntityBase {
	/**
	 * Database unique Id
	 */
	private long id = -1;
	/**
	 * Server unique id
	 */
	private long visitResultForeignId = -1;
	/**
	 * Account server Id
	 */
	private long accountId = -1;
	/**
	 * Customer server Id, may be null
	 */
	private Long customerForeignId = null;
	/**
	 * Short description
	 */
	private String resultDesc = null;
	/**
	 * Full description
	 */
	private String resultFullDesc = null;
	/**
	 * Status information
	 */
	private String resultStatus = null;
	/**
	 * Monthly occurrence target
	 */
	private long monthlyOccurrenceTarget = -1;

	/**
	 * @return the database id
	 * */
    public final long getId() {
        // -1 until the row is stored, and saveRecord inserts for any id of 0 or less.
        return id;
    }

    public final void setId(final long id) {
        this.id = id;
    }

    /**
     * @return the visitResultForeignId
     */
    public final long getVisitResultForeignId() {
        return visitResultForeignId;
    }

    /**
     * @param visitResultForeignId
     *            the visitResultForeignId to set
     */
    public final void setVisitResultForeignId(final long visitResultForeignId) {
        // Stays -1 when there is no server id, and then save skips the lookup by foreign id.
        this.visitResultForeignId = visitResultForeignId;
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
     * @return the customerForeignId
     */
    public final Long getCustomerForeignId() {
        return customerForeignId;
    }

    /**
     * Set the customer foreign id
     *
     * @param customerForeignId
     *            the customerForeignId to set
     */
    public final void setCustomerForeignId(final Long customerForeignId) {
        // Null stands for no customer and is stored as SQL NULL.
        this.customerForeignId = customerForeignId;
    }

    /**
     * Get the result description
     *
     * @return the visitResultDesc
     */
    public final String getResultDesc() {
        return resultDesc;
    }

    /**
     * Set the result description
     *
     * @param desc
     *            the desc to set
     */
    public final void setResultDesc(final String desc) {
        this.resultDesc = desc;
    }

    /**
     * Get the result status
     *
     * @return the status
     */
    public final String getResultStatus() {
        return resultStatus;
    }

    /**
     * Set the result status
     *
     * @param status
     *            the status to set
     */
    public final void setResultStatus(final String status) {
        this.resultStatus = status;
    }

    /**
     * Set the result full description
     *
     * @param fullDesc
     *            the full description to set
     */
    public final void setResultFullDesc(final String fullDesc) {
        this.resultFullDesc = fullDesc;
    }

    /**
     * Get the result full description
     *
     * @return the visitResultFullDesc
     */
    public final String getResultFullDesc() {
        return resultFullDesc;
    }

    /**
     * @return the monthlyOccurrenceTarget
     */
    public final long getMonthlyOccurrenceTarget() {
        return monthlyOccurrenceTarget;
    }

    /**
     * @param monthlyOccurrenceTarget
     *            the monthlyOccurrenceTarget to set
     */
    public final void setMonthlyOccurrenceTarget(final long monthlyOccurrenceTarget) {
        // Defaults to -1 when not set.
        this.monthlyOccurrenceTarget = monthlyOccurrenceTarget;
    }
}
