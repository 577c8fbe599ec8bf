/*
 * Walks the app's screens in turn. Each started intent is turned back into an activity of the
 * class it names, so the chain follows the app's own navigation, up to five screens. For each
 * screen, the main looper is advanced in 100 ms steps until the screen starts another activity,
 * giving up after 100 steps. A snapshot is saved after the eleventh step.
 */
package com.dorvizo.employee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start (README): launches SplashActivity as the launcher does, against the
 * server that ApiClient's setting names, runs the main looper until the app routes itself, and
 * saves a PNG of each screen it shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        // The launcher intent names SplashActivity explicitly, so getComponent() is set for the
        // class lookup in the loop.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dorvizo.employee", SplashActivity.class.getName());
        // The loop stops when a screen opens nothing within its wait, or after five screens. This
        // bounds screens that keep routing to each other.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                // idleFor advances Robolectric's clock and runs posted and delayed main-thread
                // work. The real sleep gives background threads time to finish and post their
                // results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // The snapshot is taken once, after 11 idles of 100 ms, about 1.1 s of looper
                // time. A screen that routes away before that is never saved.
                if (i == 10) save(activity, new File(screens, screen + "-" + type.getSimpleName() + ".png"));
                next = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("Showed " + type.getSimpleName() + (next == null ? "" : ", which opened " + next.getComponent().getShortClassName()));
            intent = next;
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions, so each dimension is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
