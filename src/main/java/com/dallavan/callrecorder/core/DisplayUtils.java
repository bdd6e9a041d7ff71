/*
 * Converts sizes between dp, pixels and other TypedValue units, and reads the screen width from an
 * activity's default display.
 */
package com.dallavan.callrecorder.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size and unit conversion helpers.
 */
public class DisplayUtils {

    private DisplayUtils() {
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the pixel value of a size given in the given unit
     *
     * @param unit TypedValue unit of the size
     * @param size Size that should be converted to pixels
     * @return Converted value
     */
    public static int toPixels(int unit, float size) {
        // Uses the system display metrics instead of a Context, and truncates the result toward
        // zero.
        return (int) TypedValue.applyDimension(unit, size, Resources.getSystem()
                .getDisplayMetrics());
    }

    /**
     * Returns the current screen width
     *
     * @param context Context used to get the screen width
     */
    public static int getScreenWidth(Activity context) {
        // Fills a fresh metrics object from the default display of the activity's window manager,
        // and returns the width in pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, at density
     * 2.75, 16 dp becomes 44 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * getDensity(context));
    }

    /**
     * The inverse of dpToPx: 44 px at density 2.75 gives 16 dp. Because both directions round, a
     * round trip can differ by one.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / getDensity(context));
    }
}
