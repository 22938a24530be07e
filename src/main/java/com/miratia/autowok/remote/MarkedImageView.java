/*
 * Image view that draws a red-and-white circle with a crosshair at a point given as fractions of
 * the displayed image's width and height. setMarker clamps the fractions to 0..1, and clearMarker
 * sets them to -1, which onDraw treats as no marker. onDraw places them on the image as if it were
 * scaled to fit and centered.
 */
package com.miratia.autowok.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MarkedImageView extends AppCompatImageView {
    /**
     * Fractions of the image size, with -1 meaning no marker.
     */
    private float markerX = -1, markerY = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MarkedImageView(Context context) {
        super(context);
    }

    public MarkedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMarker(float xRatio, float yRatio) {
        markerX = Math.max(0f, Math.min(1f, xRatio));
        markerY = Math.max(0f, Math.min(1f, yRatio));
        invalidate();
    }

    public void clearMarker() {
        markerX = -1;
        markerY = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        // Nothing is drawn without an image, a marker or a laid-out size.
        if (drawable == null || markerX < 0 || markerY < 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        // Fit-center mapping: a 1080×1920 view with a 1600×900 image gives scale 0.675 and a
        // 1080×607.5 image starting 656.25 down, so markerY 0.5 lands at y 960.
        float scale = Math.min(getWidth() / (float) iw, getHeight() / (float) ih);
        float rw = iw * scale;
        float rh = ih * scale;
        float left = (getWidth() - rw) / 2f;
        float top = (getHeight() - rh) / 2f;
        float x = left + markerX * rw;
        float y = top + markerY * rh;
        // Sizes are in dp converted to pixels, so the radius is 14 dp on any screen.
        float radius = 14f * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        // The wider white ring goes down first, so the narrower red ring drawn over it keeps a
        // white outline on any background.
        canvas.drawCircle(x, y, radius, paint);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(220, 38, 38));
        canvas.drawCircle(x, y, radius, paint);
        // The crosshair arms reach 1.5 times the radius from the center.
        canvas.drawLine(x - radius * 1.5f, y, x + radius * 1.5f, y, paint);
        canvas.drawLine(x, y - radius * 1.5f, x, y + radius * 1.5f, paint);
    }
}
