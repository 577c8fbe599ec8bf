/*
 * Capture works only after the provider has delivered a frame and before unbind, and results go
 * back on the given executor.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/** Stand-in for CameraX's still capture: writes the stand-in camera's picture to the file as a JPEG. */
public class ImageCapture extends UseCase {

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private volatile boolean bound;

    @Override
    public void onFrame(Bitmap frame) {
        bound = true;
    }

    @Override
    public void onUnbind() {
        bound = false;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        if (!bound) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Camera is not bound.", null)));
            return;
        }
        try (FileOutputStream out = new FileOutputStream(options.file)) {
            CameraPicture.current().compress(Bitmap.CompressFormat.JPEG, 92, out);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(e.getMessage(), e)));
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
    }

    public static class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class Builder {
        /**
         * The mode is ignored here, unlike CameraX, where it trades capture speed against quality.
         */
        public Builder setCaptureMode(int mode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
