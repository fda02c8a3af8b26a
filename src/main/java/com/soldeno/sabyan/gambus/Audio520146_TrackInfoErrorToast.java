/*
 * Runnable for a failed track info lookup: it closes dialog 3 on the owning Audio520146 and shows
 * a long toast.
 */
package com.soldeno.sabyan.gambus;

import android.widget.Toast;

final class Audio520146_TrackInfoErrorToast
    implements Runnable
{

    Audio520146_TrackInfoErrorToast(Audio520146 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first.
        owner.removeDialog(3);
        // The owner serves as the Context that Toast.makeText needs.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio520146 owner;
}
