/*
 * Serves as the background step of a TrackInfoTask: load() reads tags from the asset's slice of
 * the package with MediaMetadataRetriever, and onPostExecute passes the TrackInfo, or null on
 * failure, to the callback.
 */
package com.soldeno.sabyan.gambus;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, then closes its descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // finally runs on success and failure alike, so the retriever is released and the
            // descriptor closed exactly once per load.
            FileInfoTask.release(retriever);
            try {
                asset.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
