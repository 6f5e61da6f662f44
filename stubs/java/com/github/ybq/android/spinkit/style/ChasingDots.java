/*
 * A small replacement written for this app for the SpinKit style ChasingDots:
 * two dots circling the centre, growing and shrinking in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class ChasingDots extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        c.rotate(360 * t, s / 2, s / 2);
        c.drawCircle(s / 2, s / 5, s / 5 * pulse(t), paint);
        c.drawCircle(s / 2, s * 4 / 5, s / 5 * pulse(t + 0.5f), paint);
    }
}
