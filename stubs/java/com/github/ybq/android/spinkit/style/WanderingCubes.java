/*
 * A small replacement written for this app for the SpinKit style WanderingCubes:
 * two small squares chasing each other round the edge of a square.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class WanderingCubes extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        float d = s / 4;
        for (int i = 0; i < 2; i++) {
            float f = ((t + i / 2f) % 1) * 4;
            int side = (int) f;
            float p = (f - side) * (s - d);
            float x = side == 0 ? p : side == 1 ? s - d : side == 2 ? s - d - p : 0;
            float y = side == 0 ? 0 : side == 1 ? p : side == 2 ? s - d : s - d - p;
            c.drawRect(x, y, x + d, y + d, paint);
        }
    }
}
