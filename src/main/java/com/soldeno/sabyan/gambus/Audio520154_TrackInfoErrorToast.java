/*
 * When run, removes dialog 3 from its Audio520154 owner and then shows a long "unable to get track
 * info" toast, with the owner as the toast's context.
 */
package com.soldeno.sabyan.gambus;

import android.widget.Toast;

final class Audio520154_TrackInfoErrorToast
    implements Runnable
{

    final Audio520154 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio520154_TrackInfoErrorToast(Audio520154 owner)
    {
        this.owner = owner;
    }
}
