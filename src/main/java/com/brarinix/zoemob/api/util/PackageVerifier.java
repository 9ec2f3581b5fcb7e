package com.brarinix.zoemob.api.util;

import android.text.TextUtils;

import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;

/**
 * Helper class to check the calling package before it performs actions
 * in the API.
 */
public final class PackageVerifier {

    private static final String[] allowedPackages = {"com.brarinix.zoemob.api","com.zoemob.gpstracking","com.zoemob.familylocator", "com.renriro"};

    /**
     * Throws if the package name is null or empty.
     */
    public static void verify(String packageName) throws ZmFactoryAccessDeniedException {
        // TextUtils.isEmpty counts both null and "" as empty, so either one throws.
        if (TextUtils.isEmpty(packageName)) {

            throw new ZmFactoryAccessDeniedException();
        }
    }
}
