/*
 * Reads a track's tags with MediaMetadataRetriever and passes the resulting TrackInfo, or null on
 * failure, to the callback. The retriever is released whether reading succeeded or not. The shared
 * release helper is static so other code in the package can use it too.
 */
package com.soldeno.sabyan.gambus;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its uri (a remote url or a file path).
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers is the one that takes http urls as well as paths.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs after the TrackInfo constructor has read from the retriever, so the values
            // are taken before release.
            release(retriever);
        }
    }

    /** Frees the retriever's native resources (release is the call that exists before API 29). */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null when load failed, so the callback must handle null.
        callback.onTrackInfo(info);
    }
}
