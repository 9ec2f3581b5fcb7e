/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

/** Zoom of the bound camera; the stand-in has no lens to move. */
public final class CameraControl {

    CameraControl() {
    }

    public void setLinearZoom(float linearZoom) {
    }

    public void setZoomRatio(float ratio) {
    }
}
