package com.brarinix.zoemob.api.db;

/**
 * Plain holder with no validation. Every setter stores its argument as given, so null strings and
 * zero or negative numbers pass through unchanged. The class defines no equals or hashCode of its
 * own, so comparing two records does not compare these fields.
 */
public class SyncedRecord extends EntityBase {

    /**
     * Unset ids read as -1, not 0. A check for "was an id assigned" must test against -1 or for a
     * value above 0.
     */
    private long rowId = -1;

    private long serverId = -1;

    private long visitId = -1;

    /**
     * Times are int while the ids are long. A value wider than 32 bits must be narrowed by the
     * caller before it is set.
     */
    private int startTime = 0;

    private int endTime = 0;

    /**
     * String fields stay null until a setter runs. Callers must not assume an empty string.
     */
    private String title = null;

    private String subtitle = null;

    private String note = null;

    /**
     * syncState, priority and version default to 0, and that cannot be told apart from an
     * explicitly stored 0.
     */
    private int syncState = 0;

    private int priority = 0;

    private int version = 0;

    private String payload = null;

    private String customerName = null;

    private String category = null;

    private String detail = null;

    private String extraPayload = null;

    private String label = null;

    /**
     * dstOffset is kept apart from startTime and endTime. Neither time getter applies it.
     */
    private int dstOffset = 0;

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
     * @return the serverId
     */
    public final long getServerId() {
        return serverId;
    }

    /**
     * @param serverId
     *            the serverId to set
     */
    public final void setServerId(final long serverId) {
        this.serverId = serverId;
    }

    /**
     * @return the visitId
     */
    public final long getVisitId() {
        return visitId;
    }

    /**
     * @param visitId
     *            the visitId to set
     */
    public final void setVisitId(final long visitId) {
        this.visitId = visitId;
    }

    /**
     * @return the startTime
     */
    public final int getStartTime() {
        return startTime;
    }

    /**
     * @param startTime
     *            the startTime to set
     */
    public final void setStartTime(final int startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public final int getEndTime() {
        return endTime;
    }

    /**
     * @param endTime
     *            the endTime to set
     */
    public final void setEndTime(final int endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public final void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @return the subtitle
     */
    public final String getSubtitle() {
        return subtitle;
    }

    /**
     * @param subtitle
     *            the subtitle to set
     */
    public final void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * @return the note
     */
    public final String getNote() {
        return note;
    }

    /**
     * @param note
     *            the note to set
     */
    public final void setNote(final String note) {
        this.note = note;
    }

    /**
     * @return the syncState
     */
    public final int getSyncState() {
        return syncState;
    }

    /**
     * @param syncState
     *            the syncState to set
     */
    public final void setSyncState(final int syncState) {
        this.syncState = syncState;
    }

    /**
     * @return the priority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public final void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * @return the version
     */
    public final int getVersion() {
        return version;
    }

    /**
     * @param version
     *            the version to set
     */
    public final void setVersion(final int version) {
        this.version = version;
    }

    /**
     * @return the payload
     */
    public final String getPayload() {
        return payload;
    }

    /**
     * @param payload
     *            the payload to set
     */
    public final void setPayload(final String payload) {
        this.payload = payload;
    }

    public final String getCustomerName() {
        return customerName;
    }

    public final void setCustomerName(final String customerName) {
        this.customerName = customerName;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(final String category) {
        this.category = category;
    }

    public final String getDetail() {
        return detail;
    }

    public final void setDetail(final String detail) {
        this.detail = detail;
    }

    public final String getExtraPayload() {
        return extraPayload;
    }

    public final void setExtraPayload(final String extraPayload) {
        this.extraPayload = extraPayload;
    }

    /**
     * @return the label
     */
    public final String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public final void setLabel(final String label) {
        this.label = label;
    }

    public final int getDstOffset() {
        return dstOffset;
    }

    public final void setDstOffset(final int dstOffset) {
        this.dstOffset = dstOffset;
    }
}
