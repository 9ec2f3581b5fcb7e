package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: the app users were synced; timestamp carries the company id.
 */
public final class PriorityHolder {
    private final int priority;
    public long timestamp;

    public PriorityHolder(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
