package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector, which is not served here. It finds no face on a picture of one
 * flat colour, and otherwise one face over the middle of the picture, as a person facing the camera
 * would give: eyes open, head straight.
 */
public class FaceDetector implements AutoCloseable {

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int first = bitmap.getPixel(0, 0);
        boolean flat = true;
        for (int y = 0; y < height && flat; y += 4) {
            for (int x = 0; x < width; x += 4) {
                if (bitmap.getPixel(x, y) != first) {
                    flat = false;
                    break;
                }
            }
        }
        if (flat) {
            return Tasks.forResult(Collections.emptyList());
        }
        int size = Math.min(width, height) / 2;
        Rect box = new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
        return Tasks.forResult(Collections.singletonList(new Face(box)));
    }

    @Override
    public void close() {
    }
}
