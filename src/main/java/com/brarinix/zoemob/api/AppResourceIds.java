package com.brarinix.zoemob.api;

/**
 * Resource ids used by the API module, kept as plain values.
 */
public final class AppResourceIds {

    /**
     * Compile-time int constants are inlined into callers, so changing them requires recompiling
     * those callers.
     */
    public static final class ColorIds {
        public static final int colorPrimary = 2131100429;
        public static final int colorAccent = 2131100443;
    }

    public static final class ThemeIds {
        public static final int appTheme = 2131887154;
    }
}
