/*
 * A small replacement written for this app for the SpinKit style FadingCircle:
 * twelve dots on a circle, each fading in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class FadingCircle extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        for (int i = 0; i < 12; i++) {
            fade(pulse(t - i / 12f));
            c.drawCircle(s / 2, s / 12, s / 12, paint);
            c.rotate(30, s / 2, s / 2);
        }
    }
}
