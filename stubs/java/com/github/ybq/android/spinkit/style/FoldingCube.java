/*
 * A small replacement written for this app for the SpinKit style FoldingCube:
 * four squares of a turned square, each fading in turn.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class FoldingCube extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        c.rotate(45, s / 2, s / 2);
        float d = s * 0.35f;
        for (int i = 0; i < 4; i++) {
            fade(pulse(t - i / 4f));
            c.drawRect(s / 2 - d, s / 2 - d, s / 2, s / 2, paint);
            c.rotate(90, s / 2, s / 2);
        }
    }
}
