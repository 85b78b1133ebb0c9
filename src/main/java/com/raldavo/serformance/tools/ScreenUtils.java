package com.raldavo.serformance.tools;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The screen's diagonal in inches, from its pixel size and the pixel densities along each axis.
     */
    public static double getScreenDiagonal(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final double width = metrics.widthPixels / (double) metrics.xdpi;
        final double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
