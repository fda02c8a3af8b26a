/*
 * A plain mutable record that the cache keeps per track, holding download state, file name and
 * progress for callers to read and update.
 */
package com.soldeno.sabyan.gambus;

/**
 * The cache record of one track: its state, whether its downloaded file is kept, the name of that
 * file in the cache directory and the download progress.
 */
public class CacheItem {
    /** Download and play marks of a cached track. */
    public enum CacheState {
        /**
         * A new record starts at NONE.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the downloaded file is kept for the track. */
    public boolean persistent;
    public CacheState state = CacheState.NONE;
    /** The file's name in the cache directory, "" when none. */
    public String fileName = "";
    /**
     * Starts at 0; this class sets no range or unit.
     */
    public int progress;

    /** A record of a track the cache does not know. */
    public static CacheItem empty() {
        // Each call builds a fresh instance, so a caller may change the returned record without
        // touching a shared one.
        return new CacheItem();
    }
}
