package com.symbol.devicecentral;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Applies the configured screen orientation to activities
 */

public class ScreenOrientationHelper {

    /**
     * 1 means portrait, 2 landscape. Any other value leaves the no-sensor orientation set by
     * applyOrientation.
     */
    private static int orientationMode = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Sets desired screen orientation, default is portrait
     *
     *  @param mode desired orientation mode
     *              1 - use portrait
     *              2 - use landscape
     */
    public static void setOrientationMode(int mode) {
        orientationMode = mode;
    }

    /**
     * Each request replaces the previous one, so the last call wins. The mode is static and
     * affects activities that call this afterwards.
     */
    public static void applyOrientation (final Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
