/*
 * A small replacement written for this app for the SpinKit style MultiplePulseRing:
 * three rings growing and fading out one after another.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

public class MultiplePulseRing extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s / 20);
        for (int i = 0; i < 3; i++) {
            float f = (t + i / 3f) % 1;
            fade(1 - f);
            c.drawCircle(s / 2, s / 2, (s / 2 - s / 40) * f, paint);
        }
    }
}
