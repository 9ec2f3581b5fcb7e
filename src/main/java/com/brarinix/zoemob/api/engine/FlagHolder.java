package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: the result of scheduling a visit.
 */
public final class FlagHolder {
    private int flag;

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
