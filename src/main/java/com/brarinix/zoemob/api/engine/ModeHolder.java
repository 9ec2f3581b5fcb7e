package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: the company data has changed, so lists redraw.
 */
public final class ModeHolder {
    private final int mode;

    public ModeHolder(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
