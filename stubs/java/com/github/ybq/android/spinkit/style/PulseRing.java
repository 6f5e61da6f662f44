/*
 * A small replacement written for this app for the SpinKit style PulseRing:
 * a ring that grows and fades out.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PulseRing extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s / 20);
        fade(1 - t);
        c.drawCircle(s / 2, s / 2, (s / 2 - s / 40) * t, paint);
    }
}
