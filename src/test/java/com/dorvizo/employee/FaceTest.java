package com.dorvizo.employee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the face screens' tests: camera and location granted, pictures for the camera stand-in
 * drawn at test time, and the text of the latest dialog.
 */
public abstract class FaceTest extends AppTest {

    @Before
    public void grantPermissions() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Points the camera at the employee's face, whose hash is the approved signature in face.json. */
    static void face() {
        show(draw(Color.rgb(210, 215, 225), Color.rgb(224, 172, 105), Color.rgb(30, 30, 30)));
    }

    /** Points the camera at another person's face: light on a dark background. */
    static void otherFace() {
        show(draw(Color.rgb(40, 40, 50), Color.rgb(235, 225, 215), Color.rgb(120, 60, 40)));
    }

    /** Points the camera at a face in the dark. */
    static void darkFace() {
        show(draw(Color.rgb(8, 8, 10), Color.rgb(30, 22, 16), Color.rgb(0, 0, 0)));
    }

    private static Bitmap draw(int background, int skin, int features) {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(skin);
        canvas.drawOval(110, 150, 370, 490, paint);
        paint.setColor(features);
        canvas.drawCircle(190, 280, 18, paint);
        canvas.drawCircle(290, 280, 18, paint);
        canvas.drawRect(190, 400, 290, 415, paint);
        return bitmap;
    }

    private static void show(Bitmap bitmap) {
        try {
            File file = File.createTempFile("camera", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.setProperty("camera.picture", file.getPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** All text of the latest dialog shown, or "" when none. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
