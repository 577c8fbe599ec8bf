/*
 * Wraps one bitmap frame; close only sets a flag, which getImage and ImageAnalysis read.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;

/** Stand-in for CameraX's frame handle: one stand-in camera frame, with rotation 0. */
public class ImageProxy implements AutoCloseable {

    private final FrameImage image;
    private volatile boolean closed;

    public ImageProxy(Bitmap frame) {
        image = new FrameImage(frame);
    }

    public Image getImage() {
        return closed ? null : image;
    }

    public ImageInfo getImageInfo() {
        return new ImageInfo();
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public static class ImageInfo {
        /**
         * Always 0 here, unlike CameraX, which reports the frame's real rotation.
         */
        public int getRotationDegrees() {
            return 0;
        }
    }

    /** The frame as an android.media.Image that keeps its bitmap for ML Kit's stand-in. */
    public static class FrameImage extends Image {
        private final Bitmap bitmap;

        FrameImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.FLEX_RGBA_8888;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[0];
        }

        @Override
        public void close() {
        }
    }
}
