/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A frame given to an ImageAnalysis.Analyzer. */
public interface ImageProxy {

    PlaneProxy[] getPlanes();

    /** Hands the frame back, so the next one can come. */
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
