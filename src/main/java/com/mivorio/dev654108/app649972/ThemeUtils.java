package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's colour for a colour attribute, or 0 when it is not set. */
    public static int getAttrColor(Context context, int attr) {
        // Reads from the context's theme; 0 is the default when the attribute is unset.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // The array goes back to the pool and must not be read afterwards.
        a.recycle();
        return color;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with the theme's disabled alpha, as used for controls that are off. */
    public static int getMutedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5F);
        a.recycle();
        // Alpha 0.5 gives 127.5 + 0.5 = 128 = 0x80, so 0xFF112233 becomes 0x80112233.
        return ((int) (alpha * 255 + 0.5F) << 24) | (color & 0x00FFFFFF);
    }
}
