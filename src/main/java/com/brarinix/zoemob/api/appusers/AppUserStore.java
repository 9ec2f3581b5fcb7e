package com.brarinix.zoemob.api.appusers;

import com.brarinix.zoemob.api.db.PanelAccess;

import java.util.List;

/**
 * The app users of the device's companies, as the server sent them. Ids are the server's app user
 * ids.
 */
public interface AppUserStore {

    /**
     * Saves the app user; one already stored under the same app user id is updated.
     */
    long save(PanelAccess appUser);

    /**
     * @return the app user, or null when none is stored under that id
     */
    PanelAccess getById(long appUserId);

    /**
     * @return this device's app user in the company, or null
     */
    PanelAccess getByAccount(long accountId);

    /**
     * @return the company's app users; empty, never null
     */
    List<PanelAccess> listByAccount(long accountId);

    /**
     * Deletes the app user this device has in the company.
     */
    int deleteByDeviceAndAccount(long deviceId, long accountId);
}
