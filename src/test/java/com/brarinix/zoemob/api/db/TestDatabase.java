package com.brarinix.zoemob.api.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The DAOs keep their database and instances in static fields, which outlive Robolectric's
 * per-test application: clearing them gives each test the fresh database of its own application.
 */
public final class TestDatabase {

    public static void reset() throws IllegalAccessException {
        for (final Field field : DaoFactory.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        BaseDao.dbHelper = null;
        BaseDao.database = null;
    }
}
