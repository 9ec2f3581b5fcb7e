package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: a fetch of finished visits has ended; lastId and lastAmount tell what it got.
 */
public final class CountHolder {
    private final int count;
    public long lastId;
    public Integer lastAmount;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
