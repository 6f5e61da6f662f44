/*
 * A small replacement written for this app for the SpinKit style Circle:
 * twelve dots on a circle, each swelling in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class Circle extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        for (int i = 0; i < 12; i++) {
            c.drawCircle(s / 2, s / 12, s / 12 * pulse(t - i / 12f), paint);
            c.rotate(30, s / 2, s / 2);
        }
    }
}
