/*
 * Holds only its owner, so it can be posted to a Handler and run later; both calls then run on the
 * thread of that handler.
 */
package com.soldeno.sabyan.gambus;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be loaded.
 */
final class Audio520125_TrackInfoErrorToast
    implements Runnable
{

    final Audio520125 owner;

    Audio520125_TrackInfoErrorToast(Audio520125 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
