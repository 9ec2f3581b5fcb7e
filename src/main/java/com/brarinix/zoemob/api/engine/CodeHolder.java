package com.brarinix.zoemob.api.engine;

/**
 * EventBus event carrying a sync result code, posted by SyncDispatcher.
 */
public final class CodeHolder {
    private final int index;

    public CodeHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
