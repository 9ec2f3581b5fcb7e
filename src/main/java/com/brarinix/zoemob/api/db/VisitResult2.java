package com.brarinix.zoemob.api.db;

/**
 * A visit result the company offers (a visit_results row). The server id is visitResultForeignId;
 * unset ids read as -1 and a null customer id means the result serves every customer.
 */
public final class VisitResult2 extends EntityBase {

    private long rowId = -1;

    private long visitResultForeignId = -1;

    private long accountId = -1;

    private Long customerForeignId = null;

    private String desc = null;

    private String status = null;

    private Long monthlyOccurrenceTarget = null;

    private Long monthlyMetricTarget = null;

    private String visitTypeRestriction = null;

    public final long getRowId() {
        return rowId;
    }

    public final void setRowId(final long rowId) {
        this.rowId = rowId;
    }

    public final long getVisitResultForeignId() {
        return visitResultForeignId;
    }

    public final void setVisitResultForeignId(final long visitResultForeignId) {
        this.visitResultForeignId = visitResultForeignId;
    }

    public final long getAccountId() {
        return accountId;
    }

    public final void setAccountId(final long accountId) {
        this.accountId = accountId;
    }

    public final Long getCustomerForeignId() {
        return customerForeignId;
    }

    public final void setCustomerForeignId(final Long customerForeignId) {
        this.customerForeignId = customerForeignId;
    }

    public final String getDesc() {
        return desc;
    }

    public final void setDesc(final String desc) {
        this.desc = desc;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(final String status) {
        this.status = status;
    }

    public final Long getMonthlyOccurrenceTarget() {
        return monthlyOccurrenceTarget;
    }

    public final void setMonthlyOccurrenceTarget(final Long monthlyOccurrenceTarget) {
        this.monthlyOccurrenceTarget = monthlyOccurrenceTarget;
    }

    public final Long getMonthlyMetricTarget() {
        return monthlyMetricTarget;
    }

    public final void setMonthlyMetricTarget(final Long monthlyMetricTarget) {
        this.monthlyMetricTarget = monthlyMetricTarget;
    }

    public final String getVisitTypeRestriction() {
        return visitTypeRestriction;
    }

    public final void setVisitTypeRestriction(final String visitTypeRestriction) {
        this.visitTypeRestriction = visitTypeRestriction;
    }
}
