/*
 * A small replacement written for this app for the SpinKit style RotatingCircle:
 * a circle flipping over its horizontal axis.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class RotatingCircle extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        c.scale(1, (float) Math.cos(2 * Math.PI * t), s / 2, s / 2);
        c.drawCircle(s / 2, s / 2, s / 2, paint);
    }
}
