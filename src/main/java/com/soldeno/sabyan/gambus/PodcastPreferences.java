/*
 * Reads the chosen player type from the default shared preferences on every call, with no caching.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings, kept in the default shared preferences. */
public final class PodcastPreferences
{
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /** The stored player type name, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context)
    {
        // Enum.valueOf needs the stored text to match a constant name exactly; any other string
        // throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
