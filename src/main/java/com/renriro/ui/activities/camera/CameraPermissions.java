package com.renriro.ui.activities.camera;

import android.Manifest;

/**
 * Fornece as permissões necessárias para a câmera.
 */
public final class CameraPermissions {

    /**
     * Permissões de câmera.
     */
    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    /**
     * Recupera as permissões para a câmera.
     * @return um string array das permissões.
     */
    public static final String[] getCameraPermissions() {
        // Returns the same array instance on every call.
        return cameraPermissions;
    }
}
