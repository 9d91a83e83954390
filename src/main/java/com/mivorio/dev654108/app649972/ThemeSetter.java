package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.app.ActivityManager;

/**
 * Applies the app theme's colour to the screen's entry in the recent apps list.
 */
public final class ThemeSetter {

    private ThemeSetter() {
    }

    public static void apply(Activity activity) {
        // An unset colour reads as 0 and becomes opaque black.
        int primary = ThemeUtils.getAttrColor(activity, R.attr.colorPrimary);
        // The task colour must be opaque.
        activity.setTaskDescription(new ActivityManager.TaskDescription(
                activity.getString(R.string.app_name), null, primary | 0xFF000000));
    }
}
