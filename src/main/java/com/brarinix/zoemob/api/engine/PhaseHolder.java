package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: a sync or visit phase has changed (the DAOs and visit screens post it).
 */
public final class PhaseHolder {
    private int phase;

    public PhaseHolder(int phase) {
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }
}
