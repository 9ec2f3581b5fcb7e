/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

/** Which lens to bind: 0 is the front lens, 1 the back lens. */
public final class CameraSelector {
    private final int lensFacing;

    CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public static final class Builder {
        private int lensFacing = 1;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
