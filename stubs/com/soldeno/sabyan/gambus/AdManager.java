/*
 * Static calls keeping no state; call order makes no difference.
 */
package com.soldeno.sabyan.gambus;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it shows nothing. showBanner
 * leaves the ad container empty and hidden; reset has nothing to reset.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void showBanner(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.removeAllViews();
            container.setVisibility(android.view.View.GONE);
        }
    }

    public static void reset()
    {
    }
}
