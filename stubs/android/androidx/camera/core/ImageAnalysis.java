package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's analysis use case: each frame goes to the analyzer on its executor, one at a
 * time; frames that arrive while the last one is still open are dropped (keep only latest).
 */
public class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private ImageProxy pending;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    @Override
    public synchronized void onFrame(Bitmap frame) {
        Analyzer current = analyzer;
        if (current == null || (pending != null && !pending.isClosed())) {
            return;
        }
        ImageProxy proxy = new ImageProxy(frame);
        pending = proxy;
        executor.execute(() -> current.analyze(proxy));
    }

    public static class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
