package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Part of the camera stand-in: what the camera sees. The system property "camera.picture" names an
 * image file (a run or a test sets it); without one the camera sees a blank grey frame.
 */
public final class CameraPicture {

    private CameraPicture() {
    }

    public static Bitmap current() {
        String path = System.getProperty("camera.picture");
        Bitmap picture = null;
        try {
            // Read here rather than with BitmapFactory.decodeFile, whose file closing Robolectric
            // can't intercept on Java 17 without --add-opens.
            byte[] data = path == null || path.isEmpty() ? null : Files.readAllBytes(Paths.get(path));
            picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            // An unreadable file: the blank frame below.
        }
        if (picture != null) {
            return picture;
        }
        Bitmap blank = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        return blank;
    }
}
