package com.soldeno.sabyan.gambus;

import android.content.Context;

/** The app's default color and a printable name for a color. */
public final class ColorUtils
{
    private ColorUtils()
    {
    }

    /** The theme's colorPrimary, or 0 when the theme has none. */
    public static int getDefaultColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The color as "#RRGGBB" (opaque) or "#AARRGGBB". */
    public static String getColorName(Context context, int color)
    {
        return (color >>> 24) == 0xFF
                ? String.format("#%06X", color & 0xFFFFFF)
                : String.format("#%08X", color);
    }
}
