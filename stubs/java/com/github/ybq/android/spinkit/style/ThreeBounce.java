/*
 * A small replacement written for this app for the SpinKit style ThreeBounce:
 * three dots in a row, each swelling in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class ThreeBounce extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        for (int i = 0; i < 3; i++) {
            c.drawCircle(s / 6 + i * s / 3, s / 2, s / 6 * pulse(t - i / 6f), paint);
        }
    }
}
