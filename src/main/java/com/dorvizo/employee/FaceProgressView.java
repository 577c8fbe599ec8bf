/*
 * Draws a circular progress ring inside an oval inset from the view's edges. A grey full-circle
 * track is drawn first, then a glowing coloured arc that starts at the top and grows with a value
 * from 0 to 100. setProgress clamps the value, picks the colour for its band and invalidates the
 * view; onDraw reads the stored progress and paints both arcs.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FaceProgressView extends View {
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint glowPaint;

    private RectF ovalRect;

    private int progress = 0;

    public FaceProgressView(Context context) {
        super(context);
        initialize();
    }

    public FaceProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FaceProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Software rendering is used so that the shadow layer set on glowPaint is drawn on the
        // arcs.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(dp(8));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(Color.parseColor("#E5E7EB"));

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(dp(16));
        glowPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(dp(8));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        ovalRect = new RectF();
    }

    public void setProgress(int value) {
        // Clamps the input, so 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, value));
        updatePaintColor();
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    private void updatePaintColor() {
        int color;

        // Four bands: below 30, 30 to 69, 70 to 99, and exactly 100 each get their own colour.
        if (progress < 30) {
            color = Color.parseColor("#2563EB");
        } else if (progress < 70) {
            color = Color.parseColor("#06B6D4");
        } else if (progress < 100) {
            color = Color.parseColor("#22C55E");
        } else {
            color = Color.parseColor("#16A34A");
        }

        progressPaint.setColor(color);

        glowPaint.setColor(color);
        // Same colour as the progress stroke, but twice as wide and blurred, so it reads as a halo
        // behind the sharp arc.
        glowPaint.setShadowLayer(dp(16), 0, 0, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The inset leaves room for half of the 16dp glow stroke, so the arcs are not clipped at
        // the view edges.
        int padding = dp(12);

        ovalRect.set(
                padding,
                padding,
                getWidth() - padding,
                getHeight() - padding
        );

        // -90 degrees is the top of the oval; angles sweep clockwise from there.
        canvas.drawArc(ovalRect, -90, 360, false, backgroundPaint);

        if (progress > 0) {
            // 3.6 degrees per percent, so a progress of 25 sweeps 90 degrees.
            float sweep = progress * 3.6f;

            // The glow is drawn first so the progress stroke sits on top of it.
            canvas.drawArc(ovalRect, -90, sweep, false, glowPaint);
            canvas.drawArc(ovalRect, -90, sweep, false, progressPaint);
        }
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel; 8dp at density 2.625 gives 21.5, which becomes
        // 21.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
