package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

/** Stand-in for CameraX's preview view: shows the last frame of the stand-in camera. */
public class PreviewView extends FrameLayout {

    private final ImageView frameView;
    private volatile Bitmap lastFrame;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return frame -> {
            lastFrame = frame;
            post(() -> frameView.setImageBitmap(frame));
        };
    }

    /** The frame on show, or null before the first one. */
    public Bitmap getBitmap() {
        Bitmap frame = lastFrame;
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }
}
