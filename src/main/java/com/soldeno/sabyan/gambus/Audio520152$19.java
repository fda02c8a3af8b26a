package com.soldeno.sabyan.gambus;

import android.widget.Toast;

final class Audio520152$19
    implements Runnable
{

    Audio520152$19(Audio520152 audio520152)
    {
        owner = audio520152;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first; the third argument 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio520152 owner;
}
