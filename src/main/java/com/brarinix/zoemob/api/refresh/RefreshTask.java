package com.brarinix.zoemob.api.refresh;

/**
 *
 * Interface to control the application refresh task.
 *
 */
public interface RefreshTask {

    /**
     * Refreshes the configuration.
     */
    void refresh();

}
