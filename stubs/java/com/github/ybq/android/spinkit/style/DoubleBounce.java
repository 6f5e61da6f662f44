/*
 * A small replacement written for this app for the SpinKit style DoubleBounce:
 * two see-through circles growing and shrinking in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class DoubleBounce extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        fade(0.6f);
        c.drawCircle(s / 2, s / 2, s / 2 * pulse(t), paint);
        c.drawCircle(s / 2, s / 2, s / 2 * pulse(t + 0.5f), paint);
    }
}
