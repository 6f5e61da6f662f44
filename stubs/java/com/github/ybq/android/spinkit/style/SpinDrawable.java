/*
 * A small replacement written for this app: the base of the SpinKit loading animations. It runs a
 * repeating 0..1 animation and asks the style to draw one frame of it in a square of side s.
 */
package com.github.ybq.android.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public abstract class SpinDrawable extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private int alpha = 255;

    SpinDrawable() {
        paint.setColor(Color.WHITE);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
    }

    /** Draws the frame at time t (0..1) in the square from (0, 0) to (s, s). */
    abstract void draw(Canvas c, float s, float t);

    /** 0 at t = 0 and t = 1, 1 at t = 0.5. */
    static float pulse(float t) {
        return (float) (1 - Math.cos(2 * Math.PI * t)) / 2;
    }

    /** Sets the paint's opacity to f (0..1) of the drawable's alpha. */
    void fade(float f) {
        paint.setAlpha((int) (alpha * f));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height());
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        canvas.save();
        canvas.translate(b.exactCenterX() - s / 2, b.exactCenterY() - s / 2);
        draw(canvas, s, animator.getAnimatedFraction());
        canvas.restore();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
