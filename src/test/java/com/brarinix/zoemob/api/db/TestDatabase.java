package com.brarinix.zoemob.api.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The DAOs keep their database and instances in static fields, which outlive Robolectric's
 * per-test application: clearing them gives each test the fresh database of its own application.
 * The sync engine is one per process too and keeps the application it was made with: its looper
 * thread is ended, so that an earlier test's engine does not sync into this one.
 */
public final class TestDatabase {

    public static void reset() throws ReflectiveOperationException {
        final Field engine = Class.forName("com.renriro.sync.SyncEngine").getDeclaredField("instance");
        engine.setAccessible(true);
        if (engine.get(null) != null) {
            final Field looper = engine.getType().getDeclaredField("syncLooper");
            looper.setAccessible(true);
            final Thread thread = (Thread) looper.get(engine.get(null));
            if (thread != null) {
                final Field handler = thread.getClass().getField("handler");
                handler.setAccessible(true);
                ((android.os.Handler) handler.get(thread)).getLooper().quit();
            }
            engine.set(null, null);
        }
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
