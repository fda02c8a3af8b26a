package com.soldeno.sabyan.gambus;

import android.widget.Toast;

final class Audio520146$19
    implements Runnable
{

    Audio520146$19(Audio520146 audio520146)
    {
        owner = audio520146;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first; the third argument 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio520146 owner;
}
