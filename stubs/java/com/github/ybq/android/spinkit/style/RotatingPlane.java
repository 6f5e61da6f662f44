/*
 * A small replacement written for this app for the SpinKit style RotatingPlane:
 * a square flipping over one axis, then the other.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class RotatingPlane extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        float f = (float) Math.cos(4 * Math.PI * t);
        if (t < 0.5f) {
            c.scale(1, f, s / 2, s / 2);
        } else {
            c.scale(f, 1, s / 2, s / 2);
        }
        c.drawRect(s / 8, s / 8, s * 7 / 8, s * 7 / 8, paint);
    }
}
