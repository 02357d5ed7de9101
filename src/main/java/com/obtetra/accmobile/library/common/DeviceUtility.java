/*
 * Static helpers that read display metrics and configuration from a context's resources, and fix
 * or release an activity's requested orientation.
 */
package com.obtetra.accmobile.library.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtility {

    public static DisplayMetrics getCurrentDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    /** Returns one of the Configuration.ORIENTATION_* values. */
    public static int getScreenOrientation(Context ctx) {
        return ctx.getResources().getConfiguration().orientation;
    }

    public static boolean isLandscape(Context ctx) {
        return getScreenOrientation(ctx) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTabletSizedDisplay(Context ctx) {
        // smallestScreenWidthDp is the shorter screen side in dp whatever the rotation, so the 600
        // dp threshold gives the same answer in portrait and landscape.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Keeps the activity in its current orientation until unlockActivityOrientation. */
    public static void lockActivityOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockActivityOrientation(Activity activity) {
        // UNSPECIFIED hands the choice back to the system; it does not restore whatever
        // orientation was requested before the lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
