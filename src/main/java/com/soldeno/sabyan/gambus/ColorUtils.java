/*
 * Looks up the app's display label from the application info and resolves it as a string resource.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;

/** The app's name, as the manifest's label gives it. */
public final class ColorUtils
{
    private ColorUtils()
    {
    }

    /** The resource id of the app's label. */
    public static int getAppNameResId(Context context)
    {
        // ApplicationInfo.labelRes is 0 when the manifest label is a literal rather than a
        // resource. getAppName would then fail to resolve it.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the app's label resource. */
    public static String getAppName(Context context, int appNameRes)
    {
        return context.getString(appNameRes);
    }
}
