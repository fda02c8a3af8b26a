/*
 * Static helpers that look up colors and resources through a context's theme. When the theme lacks
 * the attribute, the readers return 0 or a given fallback.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from a context's theme. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource (for example a style) that the theme attribute attr refers to, or 0. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true for resolveRefs follows attribute references to the final value; an
        // attribute the theme does not define gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with the theme themeRes applied over its own theme. */
    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text color (android:textColorPrimary), or 0 if it has none. */
    public static int getTextColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color (android:textColorSecondary); without one, color at 70%
     * opacity.
     */
    public static int getSecondaryTextColor(Context context, int color)
    {
        // Keeps the RGB bits and scales only the alpha. For 0xFF202020 the alpha is 255, and 0.7 ×
        // 255 = 178.5 rounds to 179 (0xB3), giving 0xB3202020. The unsigned shift >>> reads the
        // alpha as 0–255.
        int fallback = (color & 0x00FFFFFF) | (Math.round(0.7f * (color >>> 24)) << 24);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            // Returns the TypedArray to the framework's pool; it must not be used after this.
            a.recycle();
        }
    }

    /** The color of the theme attribute attr (a color or a color state list's default), or 0. */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            // 0 is also a real color (fully transparent black), so a caller cannot tell it apart
            // from a missing attribute.
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }
}
