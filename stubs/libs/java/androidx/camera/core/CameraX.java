/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

/** The device has a front (0) and a back (1) lens. */
public final class CameraX {

    private CameraX() {
    }

    public static boolean hasCameraWithLensFacing(int lensFacing) {
        return lensFacing == 0 || lensFacing == 1;
    }
}
