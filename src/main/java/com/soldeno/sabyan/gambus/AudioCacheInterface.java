/*
 * Declares the contract between the cache service and its clients. Clients choose or merge a saved
 * cache map by file name, start, cancel or delete downloads by track uri, and read or set each
 * track's state, progress and kept flag; a StatusListener hears about changes.
 */
package com.soldeno.sabyan.gambus;

import android.app.PendingIntent;

/** What the bound AudioCacheService offers its clients. */
public interface AudioCacheInterface {
    /** Told every change of a track's cache state or of its kept file. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this after releasing its lock, passing the track uri and the item's
         * current state; a change of only the kept flag also arrives here, with the state
         * unchanged.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /** Makes the map saved under filename the live one. */
    void selectFile(String filename);

    /** Folds the map saved under filename into the live one and deletes that file. */
    void mergeCache(String filename);

    boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intentAutoplay);

    boolean downloadFile(String fromUri);

    void cancelDownload(String key);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    /** The path of a track's cached file, given its uri or its CacheItem.fileName. */
    String getFilePath(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int downloadProgress);

    void setItemPersistent(String key, boolean isPersistent);
}
