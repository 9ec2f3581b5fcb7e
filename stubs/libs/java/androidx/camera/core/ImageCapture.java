/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/** The still-picture use case. */
public final class ImageCapture extends UseCase {

    /** The error code onError reports when the file cannot be written. */
    public static final int ERROR_FILE_IO = 1;

    /** Told on the given executor once the picture is written, or why it was not. */
    public interface OnImageSavedCallback {
        void onImageSaved(File file);

        void onError(int imageCaptureError, String message);
    }

    public static final class Metadata {
        private boolean reversedHorizontal;

        public void setReversedHorizontal(boolean reversedHorizontal) {
            this.reversedHorizontal = reversedHorizontal;
        }
    }

    private int targetRotation;
    private int flashMode;

    ImageCapture(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    /** Writes a small grey JPEG to file, then tells callback on executor. */
    public void takePicture(final File file, Metadata metadata, Executor executor,
                            final OnImageSavedCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (final IOException e) {
            executor.execute(() -> callback.onError(ERROR_FILE_IO, String.valueOf(e.getMessage())));
            return;
        } finally {
            bitmap.recycle();
        }
        executor.execute(() -> callback.onImageSaved(file));
    }

    public static final class Builder {
        private int targetRotation;
        private int flashMode;

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            ImageCapture imageCapture = new ImageCapture(targetRotation);
            imageCapture.setFlashMode(flashMode);
            return imageCapture;
        }
    }
}
