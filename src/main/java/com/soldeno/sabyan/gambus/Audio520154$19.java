package com.soldeno.sabyan.gambus;

import android.widget.Toast;

final class Audio520154$19
    implements Runnable
{

    final Audio520154 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio520154$19(Audio520154 audio)
    {
        this.this$0 = audio;
    }
}
