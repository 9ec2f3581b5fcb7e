package com.brarinix.zoemob.api.db;

/**
 * A reason the company offers for cancelling a visit (a visit_cancel_reasons row). The server id
 * is foreignId; unset ids read as -1.
 */
public final class VisitCancelReason2 extends EntityBase {

    private long rowId = -1;

    private long foreignId = -1;

    private long accountId = -1;

    private String status = null;

    private String desc = null;

    private String fullDesc = null;

    private Long monthlyOccurTarget = null;

    public final long getRowId() {
        return rowId;
    }

    public final void setRowId(final long rowId) {
        this.rowId = rowId;
    }

    public final long getForeignId() {
        return foreignId;
    }

    public final void setForeignId(final long foreignId) {
        this.foreignId = foreignId;
    }

    public final long getAccountId() {
        return accountId;
    }

    public final void setAccountId(final long accountId) {
        this.accountId = accountId;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(final String status) {
        this.status = status;
    }

    public final String getDesc() {
        return desc;
    }

    public final void setDesc(final String desc) {
        this.desc = desc;
    }

    public final String getFullDesc() {
        return fullDesc;
    }

    public final void setFullDesc(final String fullDesc) {
        this.fullDesc = fullDesc;
    }

    public final Long getMonthlyOccurTarget() {
        return monthlyOccurTarget;
    }

    public final void setMonthlyOccurTarget(final Long monthlyOccurTarget) {
        this.monthlyOccurTarget = monthlyOccurTarget;
    }
}
