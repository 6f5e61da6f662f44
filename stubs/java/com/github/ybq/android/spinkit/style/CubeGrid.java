/*
 * A small replacement written for this app for the SpinKit style CubeGrid:
 * a three-by-three grid of squares that shrink and grow in a diagonal wave.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class CubeGrid extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        float d = s / 3;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float h = d / 2 * (1 - pulse(t - (i + j) / 6f));
                c.drawRect(i * d + d / 2 - h, j * d + d / 2 - h, i * d + d / 2 + h, j * d + d / 2 + h, paint);
            }
        }
    }
}
