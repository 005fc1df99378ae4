/*
 * Integer-dp variant of ScreenUtils.dpToPx, rounding to whole pixels.
 */
package app.util;

import android.content.Context;

import app.common.ScreenUtils;

public class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        return ScreenUtils.dpToPx(context, dp);
    }
}
