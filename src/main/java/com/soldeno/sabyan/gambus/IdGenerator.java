/*
 * Hands out increasing ints from a process-wide atomic counter.
 */
package com.soldeno.sabyan.gambus;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are distinct within the process, for PendingIntents. */
public final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        // Atomic, so concurrent callers never get the same value. The first value is 1, and the
        // count restarts in each new process.
        return last.incrementAndGet();
    }
}
