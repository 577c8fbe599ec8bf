/*
 * One shared provider feeds every bound use case the same picture from a single daemon thread. The
 * thread exits once nothing is bound, and the next bind starts it again.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.CameraPicture;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX's camera provider; there is no camera device here. While use cases are bound
 * and their owner is not destroyed, a background thread hands them the stand-in camera's picture
 * (CameraPicture) about five times a second.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final long FRAME_MILLIS = 200;

    private final List<UseCase> bound = new ArrayList<>();
    private Thread frames;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * Frames begin at once whatever the owner's state, unlike CameraX, which runs bound use cases
     * only while their owner is started.
     */
    public synchronized Object bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
        if (frames == null) {
            frames = new Thread(this::deliverFrames, "stand-in-camera");
            frames.setDaemon(true);
            frames.start();
        }
        // Returns the selector, unlike CameraX, which returns a Camera.
        return selector;
    }

    public synchronized void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) {
                useCase.onUnbind();
            }
        }
    }

    public synchronized void unbindAll() {
        unbind(bound.toArray(new UseCase[0]));
    }

    private void deliverFrames() {
        while (true) {
            List<UseCase> current;
            synchronized (this) {
                if (bound.isEmpty()) {
                    frames = null;
                    return;
                }
                current = new ArrayList<>(bound);
            }
            Bitmap frame = CameraPicture.current();
            for (UseCase useCase : current) {
                try {
                    useCase.onFrame(frame);
                } catch (RuntimeException e) {
                    // For example, the screen shut the analyzer's executor down: that use case is done.
                    unbind(useCase);
                }
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
