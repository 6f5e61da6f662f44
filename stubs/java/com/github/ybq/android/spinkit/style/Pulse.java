/*
 * A small replacement written for this app for the SpinKit style Pulse:
 * a circle that grows and fades out.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class Pulse extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        fade(1 - t);
        c.drawCircle(s / 2, s / 2, s / 2 * t, paint);
    }
}
