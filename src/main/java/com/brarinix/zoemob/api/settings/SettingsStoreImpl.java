package com.brarinix.zoemob.api.settings;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.SettingsDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

/**
 * Settings kept in the settings table through SettingsDao. A null key or value is not written.
 */
final class SettingsStoreImpl implements SettingsStore {

    private final Context context;

    SettingsStoreImpl(final Context context) {
        this.context = context;
    }

    @Override
    public String getValue(final String key) {
        final SettingsDao dao = getDao();
        if (dao == null) {
            return null;
        }
        dao.open();
        return dao.findSetting(key).getValue();
    }

    @Override
    public void putValue(final String key, final String value) {
        final SettingsDao dao = getDao();
        if (dao == null) {
            return;
        }
        dao.open();
        dao.saveSetting(key, value);
    }

    @Override
    public String get(final String key) {
        return getValue(key);
    }

    @Override
    public String getString(final String key) {
        return getValue(key);
    }

    @Override
    public void put(final String key, final String value) {
        putValue(key, value);
    }

    @Override
    public void putString(final String key, final String value) {
        putValue(key, value);
    }

    @Override
    public void delete(final String key) {
        final SettingsDao dao = getDao();
        if (dao == null) {
            return;
        }
        dao.open();
        dao.deleteWhere(dao.getHelper()._ROW_KEY + "=?", new String[]{key});
    }

    @Override
    public int count() {
        final SettingsDao dao = getDao();
        if (dao == null) {
            return 0;
        }
        dao.open();
        return dao.count();
    }

    private SettingsDao getDao() {
        try {
            return DaoFactory.getSettingsDao(context);
        } catch (final ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
    }
}
