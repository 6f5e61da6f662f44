/*
 * Static helpers for screens: progress dialogs that block the user, random ints drawn from one
 * shared Random, and dp-to-pixel conversion.
 */
package co.altaro.idinsights.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.Random;

public class Utils {

    private static final Random random = new Random();

    public static Dialog makeProgressDialog(Context context) {
        return makeProgressDialog(context, "Please wait...");
    }

    public static Dialog makeProgressDialogVideoIsUploading(Context context) {
        return makeProgressDialog(context, "Uploading video...");
    }

    private static Dialog makeProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // Returned unshown, so the caller shows and dismisses it. Because it is not cancelable,
        // the back key cannot close it.
        return dialog;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randInt(int min, int max) {
        // nextInt(bound) gives 0 to bound-1. So randInt(3, 5) adds 3 to nextInt(3), giving 3, 4 or
        // 5. A max below min makes the bound zero or negative, which throws.
        return random.nextInt((max - min) + 1) + min;
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the screen density and rounds. For example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
