package com.soldeno.sabyan.gambus;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /** @param info null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
