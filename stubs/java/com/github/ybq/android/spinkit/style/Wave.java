/*
 * A small replacement written for this app for the SpinKit style Wave:
 * five bars rising and falling in a wave.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;

public class Wave extends SpinDrawable {

    @Override
    void draw(Canvas c, float s, float t) {
        float d = s / 5;
        for (int i = 0; i < 5; i++) {
            float h = s / 2 * (0.4f + 0.6f * pulse(t - i / 10f));
            c.drawRect(i * d + d / 8, s / 2 - h, (i + 1) * d - d / 8, s / 2 + h, paint);
        }
    }
}
