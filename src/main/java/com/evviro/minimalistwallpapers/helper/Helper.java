/*
 * Two static helpers recolour the window's bars: one passes the activity to WallpaperDetails' own
 * transparent-bar method, and the other paints the status and navigation bars with the
 * amoled_color resource.
 */
package com.evviro.minimalistwallpapers.helper;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.evviro.minimalistwallpapers.R;
import com.evviro.minimalistwallpapers.activity.WallpaperDetails;

public class Helper {
    public static void transparentStatusBarNavigation(Activity activity) {
        WallpaperDetails.transparentStatusBarNavigation(activity);
    }

    public static void amoledStatusBarNavigation(Activity activity) {
        int color = ContextCompat.getColor(activity, R.color.amoled_color);
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().setNavigationBarColor(color);
    }
}
