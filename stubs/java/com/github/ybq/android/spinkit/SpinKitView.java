/*
 * A small replacement written for this app for the SpinKit loading view: a ProgressBar whose
 * indeterminate drawable is one of the animations in the style package.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
