/*
 * Stroke-only Drawable that draws an open arc sized to its bounds. setProgress stores the fraction
 * and requests a redraw, and draw sweeps 360 degrees times that fraction.
 */
package com.zenletia.internal.sdk.tpwel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws the progress (0..1) as a white arc clockwise from the top.
 */
public class ProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public ProgressDrawable(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 density-independent pixels, so on a screen with density 3 it is 12 px
        // wide.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Insetting the oval by half the stroke width keeps the whole stroke inside the bounds.
        // With a 12 px stroke on 100 by 100 bounds, the oval runs from 6 to 94 on each axis.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(getBounds());
        oval.inset(inset, inset);
        // The arc starts at -90 degrees, which is the top. Progress 0.25 sweeps 90 degrees to the
        // right side, and progress is not clamped to 0..1 here.
        canvas.drawArc(oval, -90, 360 * progress, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because most of the bounds stay undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
