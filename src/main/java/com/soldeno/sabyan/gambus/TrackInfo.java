/*
 * Keeps four text tags, read at construction from a MediaMetadataRetriever whose data source the
 * caller has already set. The retriever is neither kept nor released here, so the caller still
 * owns it.
 */
package com.soldeno.sabyan.gambus;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a tag the track does not have is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
