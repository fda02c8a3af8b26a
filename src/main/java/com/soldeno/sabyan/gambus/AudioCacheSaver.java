/*
 * Saves a map that AudioCacheService holds in memory to its file, on a worker thread and in the
 * foreground. startForeground also serves AudioCacheUpdater, and each start posts the same
 * notification id before its intent is queued.
 */
package com.soldeno.sabyan.gambus;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the FILENAME extra to that file in the
 * app's files dir and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.soldeno.sabyan.gambus.extra.FILENAME";

    /** Set when the service is destroyed before a queued save ran: that save is not written. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, in the channel that
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // The channel id "audio_cache" must match the channel that AudioCacheService creates, or
        // the notification has no channel to post to.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
        // Because of setOnlyAlertOnce, reposting this same id on every start updates the
        // notification without alerting again.
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started with
        // startForegroundService must enter the foreground promptly whether or not earlier saves
        // are still pending.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A name with no registered map leaves the result at ERROR, and nothing is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Once the service is being destroyed, every remaining queued save reports CANCELLED
        // instead of writing.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
