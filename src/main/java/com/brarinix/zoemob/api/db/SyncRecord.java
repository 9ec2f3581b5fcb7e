package com.brarinix.zoemob.api.db;

/**
 * A usage statistic waiting to be sent (a statistics row): what happened, who did it and when.
 */
public class SyncRecord extends EntityBase {

    private long id = -1;

    private String timestamp = null;

    private String status = null;

    private String event = null;

    private String action = null;

    private String from = null;

    private String content = null;

    public final long getId() {
        return id;
    }

    public final void setId(final long id) {
        this.id = id;
    }

    public final String getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(final String status) {
        this.status = status;
    }

    public final String getEvent() {
        return event;
    }

    public final void setEvent(final String event) {
        this.event = event;
    }

    public final String getAction() {
        return action;
    }

    public final void setAction(final String action) {
        this.action = action;
    }

    public final String getFrom() {
        return from;
    }

    public final void setFrom(final String from) {
        this.from = from;
    }

    public final String getContent() {
        return content;
    }

    public final void setContent(final String content) {
        this.content = content;
    }
}
