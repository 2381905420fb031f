package app.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels of the device's screen.
 */
public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
