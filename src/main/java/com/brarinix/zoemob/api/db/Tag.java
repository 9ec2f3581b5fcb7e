package com.brarinix.zoemob.api.db;

/**
 * A task type planned for a visit (a tags row). Unset ids read as -1.
 */
public final class Tag extends EntityBase {

    private long id = -1;

    private long companyId = -1;

    private long visitId = -1;

    private String tag = null;

    public final long getId() {
        return id;
    }

    public final void setId(final long id) {
        this.id = id;
    }

    public final long getCompanyId() {
        return companyId;
    }

    public final void setCompanyId(final long companyId) {
        this.companyId = companyId;
    }

    public final long getVisitId() {
        return visitId;
    }

    public final void setVisitId(final long visitId) {
        this.visitId = visitId;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(final String tag) {
        this.tag = tag;
    }
}
