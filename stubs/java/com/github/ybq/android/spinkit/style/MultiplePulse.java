/*
 * A small replacement written for this app for the SpinKit style MultiplePulse:
 * three circles growing and fading out one after another.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class MultiplePulse extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        for (int i = 0; i < 3; i++) {
            float f = (t + i / 3f) % 1;
            fade(1 - f);
            c.drawCircle(s / 2, s / 2, s / 2 * f, paint);
        }
    }
}
