/*
 * Clips the image to a rounded rectangle covering the whole view, recomputed on every draw, and
 * restores the canvas afterwards so later drawing is not clipped.
 */
package com.teltazo.tcgooutdriver.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view drawn with rounded corners (a tenth of its shorter side).
 */
public class RoundImageView extends ImageView {

    private final Path clip = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 300x200 view gets a corner radius of 200 / 10 = 20.
        float r = Math.min(getWidth(), getHeight()) / 10f;
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
