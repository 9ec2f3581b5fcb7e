/*
 * Plain stand-in for a device: the camera. Written from the app's caller (CameraActivity.kt)
 * with CameraX's class and member names: only the members the app calls. There is no camera
 * behind it; taking a picture writes a small solid-colour JPEG where it is asked to.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/** The analysis use case; with no camera, no frame reaches the analyzer. */
public final class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private int targetRotation;
    private Executor executor;
    private Analyzer analyzer;

    ImageAnalysis(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {
        private int targetRotation;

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

        public ImageAnalysis build() {
            return new ImageAnalysis(targetRotation);
        }
    }
}
