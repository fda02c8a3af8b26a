/*
 * Runs an action repeatedly on the main thread. start posts the first tick one interval later, and
 * each tick re-posts itself after running the action. stop removes the pending tick.
 */
package com.soldeno.sabyan.gambus;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second between start() and stop(). */
public class BlinkTimer
{
    static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the action always runs on the main thread, whichever thread
     * calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                // Re-posted only after the action returns. If the action throws, no further tick
                // is scheduled, and each tick's gap is the action's run time plus 500 ms.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** (Re)starts the ticks; the first one comes after one interval. */
    public void start()
    {
        // Removing first means a second start restarts the wait rather than adding a second chain
        // of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
