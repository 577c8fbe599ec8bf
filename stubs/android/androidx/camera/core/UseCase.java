package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in for CameraX's use case: while bound, it receives the stand-in camera's picture. */
public abstract class UseCase {

    /** Called while bound with each frame the stand-in camera sees. */
    public abstract void onFrame(Bitmap frame);

    /** Called when the use case is unbound. */
    public void onUnbind() {
    }
}
