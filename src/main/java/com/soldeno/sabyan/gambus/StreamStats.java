/*
 * Holds one parsed stats line for a stream as immutable fields, with a single shared empty
 * instance that stands for a failed lookup.
 */
package com.soldeno.sabyan.gambus;

/**
 * The stats line of a SHOUTcast-style /7.html page.
 */
final class StreamStats {

    /**
     * A failed lookup returns this object. A real line of all zeros is a different object, so only
     * the reference tells them apart.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream's source is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the 7.html line. */
    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one object that stands for "no stats"; callers compare with it by reference. */
    static StreamStats empty() {
        return EMPTY;
    }

    /** The current song, "" when the stream names none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
