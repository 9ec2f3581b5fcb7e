package com.brarinix.zoemob.api.appusers;

import android.content.Context;

import com.brarinix.zoemob.api.db.AppUserDao;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * App users kept through AppUserDao. Without a DAO, reads give null or an empty list and writes do
 * nothing.
 */
final class AppUserStoreImpl implements AppUserStore {

    private final Context context;

    AppUserStoreImpl(final Context context) {
        this.context = context;
    }

    @Override
    public long save(final PanelAccess appUser) {
        final AppUserDao dao = openDao();
        return dao == null ? -1 : dao.saveAppUser(appUser);
    }

    @Override
    public PanelAccess getById(final long appUserId) {
        final AppUserDao dao = openDao();
        return dao == null ? null : dao.findByAppUserId(appUserId);
    }

    @Override
    public PanelAccess getByAccount(final long accountId) {
        final AppUserDao dao = openDao();
        final String deviceId = SettingsFactory.create(context).getValue("deviceId");
        try {
            return dao == null ? null : dao.findByAccountAndDevice(Long.parseLong(deviceId), accountId);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<PanelAccess> listByAccount(final long accountId) {
        final AppUserDao dao = openDao();
        return dao == null ? new ArrayList<PanelAccess>() : dao.listByAccount(accountId);
    }

    @Override
    public int deleteByDeviceAndAccount(final long deviceId, final long accountId) {
        final AppUserDao dao = openDao();
        return dao == null ? 0 : dao.deleteWhere("_deviceId = ? AND _accountId = ?",
                new String[]{String.valueOf(deviceId), String.valueOf(accountId)});
    }

    private AppUserDao openDao() {
        try {
            final AppUserDao dao = DaoFactory.getAppUserDao(context);
            dao.open();
            return dao;
        } catch (final ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
    }
}
