/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

/** What ProcessCameraProvider.bindToLifecycle returns. */
public final class Camera {
    private final CameraControl cameraControl = new CameraControl();

    public Camera() {
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
