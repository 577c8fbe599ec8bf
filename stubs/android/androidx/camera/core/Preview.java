package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in for CameraX's preview use case: hands each frame to its surface provider. */
public class Preview extends UseCase {

    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void onFrame(Bitmap frame) {
        if (surfaceProvider != null) {
            surfaceProvider.onFrame(frame);
        }
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
