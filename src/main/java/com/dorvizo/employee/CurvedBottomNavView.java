/*
 * Draws a white bottom-navigation bar: a rounded rectangle starting dp(18) below the view's top,
 * with a curved notch dipping down at the horizontal center and a circle subtracted from that
 * notch so the view's background shows through it. The shape is rebuilt on every draw from the
 * current width and height, so it follows size changes with no cached geometry. The paint and both
 * paths are fields that are reset before each use.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CurvedBottomNavView extends View {

    private final Paint navPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path navPath = new Path();
    private final Path cameraCutPath = new Path();

    public CurvedBottomNavView(Context context) {
        super(context);
        init();
    }

    public CurvedBottomNavView(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedBottomNavView(Context context,
                               AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE,
                null);

        navPaint.setColor(Color.WHITE);
        navPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Converts dp to pixels with the screen density; at density 2, dp(30) is 60 px.
     */
    private float dp(float value) {
        return value * getResources()
                .getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // At density 1 and width 360: centerX is 180, cutterLeft 140, cutLeft 112, cutterRight
        // 220, cutRight 248, and cutterDepth 18 + 38 = 56.
        float top = dp(18f);
        float radius = dp(30f);

        float cameraRadius = dp(34f);
        float cameraHorizontalGap = dp(6f);
        float cameraDepth = dp(38f);
        float cameraFlatBack = dp(28f);

        float left = 0f;
        float right = w;
        float bottom = h - dp(4f);

        float centerX = w / 2f;

        // The outer notch edges sit cameraFlatBack beyond the inner cutter edges, so the bar
        // starts curving down before the cutter itself.
        float cutLeft =
                centerX - (cameraRadius
                        + cameraHorizontalGap)
                        - cameraFlatBack;

        float cutRight =
                centerX + (cameraRadius
                        + cameraHorizontalGap)
                        + cameraFlatBack;

        float cutterLeft =
                centerX - (cameraRadius
                        + cameraHorizontalGap);

        float cutterRight =
                centerX + (cameraRadius
                        + cameraHorizontalGap);

        float cutterDepth =
                top + cameraDepth;

        navPath.reset();

        // The outline runs clockwise from just right of the top-left corner, across the notch,
        // then around the corners back to the start.
        navPath.moveTo(left + radius, top);

        navPath.lineTo(cutLeft, top);

        navPath.cubicTo(
                cutLeft + dp(80f),
                top,

                cutterLeft - dp(20f),
                top + dp(20f),

                cutterLeft,
                top + dp(24f)
        );

        // Both inner control points sit at cutterDepth, so the notch floor reaches 0.25·42 +
        // 0.75·56 = 52.5 px at its middle at density 1, short of the full depth.
        navPath.cubicTo(
                cutterLeft + dp(10f),
                cutterDepth,

                cutterRight - dp(10f),
                cutterDepth,

                cutterRight,
                top + dp(24f)
        );

        navPath.cubicTo(
                cutterRight + dp(20f),
                top + dp(20f),

                cutRight - dp(80f),
                top,

                cutRight,
                top
        );

        navPath.lineTo(right - radius, top);
        // Each corner is a quadratic curve whose control point is the square corner, rounding it
        // with the given radius.
        navPath.quadTo(
                right,
                top,
                right,
                top + radius
        );

        navPath.lineTo(right, bottom - radius);
        navPath.quadTo(
                right,
                bottom,
                right - radius,
                bottom
        );

        navPath.lineTo(left + radius, bottom);
        navPath.quadTo(
                left,
                bottom,
                left,
                bottom - radius
        );

        navPath.lineTo(left, top + radius);
        navPath.quadTo(
                left,
                top,
                left + radius,
                top
        );

        navPath.close();

        /*
         Hard subtraction.
         This makes the camera area completely transparent.
        */
        cameraCutPath.reset();
        // At density 1 the circle is centered at y = 24 with radius 46, spanning x 134 to 226 and
        // reaching y = 70, so it removes the notch floor and some bar below it.
        cameraCutPath.addCircle(
                centerX,
                top + dp(6f),
                dp(46f),
                Path.Direction.CW
        );

        // DIFFERENCE leaves navPath holding the bar minus the circle, which is the shape drawn
        // next.
        navPath.op(
                cameraCutPath,
                Path.Op.DIFFERENCE
        );

        canvas.drawPath(
                navPath,
                navPaint
        );
    }
}
