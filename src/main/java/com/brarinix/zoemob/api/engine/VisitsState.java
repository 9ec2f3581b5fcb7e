package com.brarinix.zoemob.api.engine;

import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverview;

/**
 * EventBus event: the visits overview was fetched; a code of 0 or below is a failure.
 */
public final class VisitsState {
    private int code;
    private VisitsOverview visitsOverview;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public VisitsOverview getVisitsOverview() {
        return visitsOverview;
    }

    public void setVisitsOverview(VisitsOverview visitsOverview) {
        this.visitsOverview = visitsOverview;
    }
}
