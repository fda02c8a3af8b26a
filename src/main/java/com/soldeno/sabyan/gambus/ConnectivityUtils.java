/*
 * Answers connectivity questions without a caller's Context. Both checks read the active network
 * through the private helper, and Wi-Fi additionally needs the Wi-Fi service. Both need
 * GambusApplication.onCreate to have run first.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state from ConnectivityManager and WifiManager. The methods take no Context: they use
 * the application's (GambusApplication.getContext()).
 */
public final class ConnectivityUtils
{
    private ConnectivityUtils()
    {
    }

    /** True when Wi-Fi is on and it is the connected active network. */
    public static boolean isWifiConnected()
    {
        // Both conditions are needed: Wi-Fi being enabled is not enough when the active network is
        // mobile data. A connected Wi-Fi that is not the active network also gives false.
        WifiManager wifi = (WifiManager) GambusApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo info = getActiveNetworkInfo();
        return wifi != null && wifi.isWifiEnabled()
                && info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when some network is connected. */
    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // A null active network, meaning there is no default network, counts as unavailable.
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        ConnectivityManager cm = (ConnectivityManager) GambusApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service is treated as no network rather than throwing.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
