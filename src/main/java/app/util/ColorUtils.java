/*
 * Wraps Color.parseColor, which throws IllegalArgumentException for colour strings it cannot
 * parse.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
