/*
 * Non-interactive view that animates a click at a point. showAt records the position and start
 * time and requests a redraw. onDraw then redraws each frame, fading a dot and growing a ring
 * until 420 ms have passed.
 */
package com.miratia.autowok.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Draws a fading click pulse at a given point. */
public class ClickMarkerView extends View {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float markerX;
    private float markerY;
    private long startedAt;
    private boolean active;

    public ClickMarkerView(Context context) {
        super(context);
        init();
    }

    public ClickMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Neither clickable nor focusable, so touches and focus go to the views beneath.
        setClickable(false);
        setFocusable(false);
        dotPaint.setColor(0xFF34D399);
        ringPaint.setColor(0xFF34D399);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3f);
    }

    public void showAt(float x, float y) {
        markerX = x;
        markerY = y;
        startedAt = SystemClock.uptimeMillis();
        active = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        long duration = 420;
        // Progress is elapsed time over 420 ms, clamped to 1; at 210 ms it is 0.5, giving alpha 95
        // and a ring radius of 12 + 17 = 29.
        float progress = Math.min(1f, (SystemClock.uptimeMillis() - startedAt) / (float) duration);
        if (progress >= 1f) {
            // Clearing active ends the animation: no more frames are scheduled until showAt is
            // called again.
            active = false;
            return;
        }
        int alpha = (int) (190 * (1f - progress));
        dotPaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        canvas.drawCircle(markerX, markerY, 12f, dotPaint);
        canvas.drawCircle(markerX, markerY, 12f + 34f * progress, ringPaint);
        // Schedules the next frame so the fade continues without further calls.
        postInvalidateOnAnimation();
    }
}
