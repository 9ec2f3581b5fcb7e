package com.brarinix.zoemob.api.settings;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.SettingsDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings kept in the settings table through SettingsDao. A null key or value is not written. A
 * key never written reads its default from the assets file settings_defaults.properties, if any.
 */
final class SettingsStoreImpl implements SettingsStore {

    private static Properties defaults;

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
        final String value = dao.findSetting(key).getValue();
        return value != null ? value : getDefaults().getProperty(key);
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

    private Properties getDefaults() {
        synchronized (SettingsStoreImpl.class) {
            if (defaults == null) {
                final Properties loaded = new Properties();
                try (InputStream in = context.getAssets().open("settings_defaults.properties")) {
                    loaded.load(in);
                } catch (final IOException e) {
                    Logger.warn(getClass().getName(), "No default settings: " + e.getMessage());
                }
                defaults = loaded;
            }
            return defaults;
        }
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
