package app.core.util;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colour strings of the theme ("#RRGGBB", "#AARRGGBB" or a colour name).
 */
public class ColorUtils {
    /** The colour of the string, or 0 (transparent) when it is empty or no colour. */
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) return 0;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    /** White or black, whichever reads better on the given background colour. */
    public static int getContrastColor(String color) {
        int c = parseColor(color);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
