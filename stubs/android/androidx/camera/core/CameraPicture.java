package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Part of the camera stand-in: what the camera sees. The system property "camera.picture" names an
 * image file (a run or a test sets it); without one the camera sees a blank grey frame.
 */
public final class CameraPicture {

    private CameraPicture() {
    }

    public static Bitmap current() {
        String path = System.getProperty("camera.picture");
        Bitmap picture = path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (picture != null) {
            return picture;
        }
        Bitmap blank = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        return blank;
    }
}
