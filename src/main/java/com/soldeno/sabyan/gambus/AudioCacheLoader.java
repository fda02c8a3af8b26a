/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and hands it
 * to AudioCacheService before announcing the outcome by local broadcast. The outcome word is
 * appended to a fixed prefix to form the action, so receivers filter on, for example, the prefix
 * plus LOADED.
 */
package com.soldeno.sabyan.gambus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under the FILENAME extra in the app's files dir, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Receivers must also match CATEGORY_DEFAULT, because every broadcast adds it.
     */
    private static final String BROADCAST = "com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.soldeno.sabyan.gambus.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.soldeno.sabyan.gambus.extra.MERGE_AND_DELETE";

    /** Set when the service is destroyed while a load runs: that load is then not registered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
            // Checked after the read, so a load already in progress when the service was destroyed
            // is never registered, though its outcome is still broadcast.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
