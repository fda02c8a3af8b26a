package com.soldeno.sabyan.gambus;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be loaded.
 */
final class Audio520125$19
    implements Runnable
{

    final Audio520125 this$0;

    Audio520125$19(Audio520125 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
