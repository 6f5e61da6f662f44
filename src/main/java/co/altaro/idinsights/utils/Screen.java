/*
 * Classifies the screen by the configuration's smallest width in dp: 720 or more gives XLARGE,
 * anything smaller gives NORMAL.
 */
package co.altaro.idinsights.utils;

import android.content.Context;

public class Screen {

    public static Size getScreen(Context ctx) {
        Size size;
        if ( (ctx.getResources().getConfiguration().smallestScreenWidthDp) >= 720) {
            size = Screen.Size.XLARGE;
        }
        else  {
            size = Screen.Size.NORMAL;
        }
        return size;
    }

    public enum Size {SMALL, NORMAL, LARGE, XLARGE}
}
