/*
 * A small replacement written for this app for the discrete slider library's dp-to-pixel conversion.
 */
package com.etiennelawlor.discreteslider.library.utilities;

import android.content.Context;

public class DisplayUtility {

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
