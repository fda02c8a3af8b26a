/*
 * Records a finished download in a playlist's cache map, whether or not that map is loaded. The
 * map registered in memory is preferred, so a later save of it keeps the change. Otherwise the
 * saved file is read, or a new empty map is used when no file exists yet, which creates the file
 * on first use. The result is always saved at once.
 */
package com.soldeno.sabyan.gambus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks the KEY uri DOWNLOADED, kept, with its file PATH, in the cache map of another
 * playlist (AUDIO_CACHE_FILENAME): the map registered under that name, else the one saved in it,
 * and saves that map. Broadcasts SAVED, CANCELLED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.soldeno.sabyan.gambus.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.";

    /** Set when the service is destroyed before a queued update ran: that update is dropped. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.KEY");
        String path = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.PATH");
        // Stays CANCELLED only when the service was destroyed before this request ran.
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(file);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error; the first download recorded for a
                        // playlist creates it.
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath runs first and creates the record. The kept flag and the state are then
                // set, each reported to the map's status listener if one is attached and the value
                // changed.
                map.setPath(key, path);
                map.setPersistent(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
