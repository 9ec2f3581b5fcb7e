/*
 * Holds a token, an id and a bitmap in static fields, so the whole process shares one copy until a
 * setter replaces it.
 */
package com.renriro.ui.utils;

import android.graphics.Bitmap;

public final class SessionCache {
    private static String token;
    private static Long id;
    private static Bitmap bitmap;

    public static void setBitmap(final Bitmap bitmap) {
        SessionCache.bitmap = bitmap;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    public static void setId(final Long id) {
        SessionCache.id = id;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        SessionCache.token = token;
    }
}
