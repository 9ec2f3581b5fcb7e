package com.brarinix.zoemob.api.engine;

/**
 * EventBus event: the result of signing a company up.
 */
public final class StatusHolder {
    private int status;

    public StatusHolder() {
    }

    public StatusHolder(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
