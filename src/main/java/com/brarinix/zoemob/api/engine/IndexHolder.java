package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: the result of inviting a colleague.
 */
public final class IndexHolder {
    private final int index;

    public IndexHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
