/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in the instance field and in private shared preferences under "STATUS", so the static query
 * methods can read progress from any context without holding a service instance. The loaded or
 * expanded playlist is kept in a static field shared by every instance. EXPAND and SAVE work on
 * whatever that field holds, so a successful LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is caught in onStartCommand on the main thread, which flags the volatile fields that the
 * worker checks between steps.
 */
package com.soldeno.sabyan.gambus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio520146_PlaylistManager extends IntentService
{

    public Audio520146_PlaylistManager()
    {
        super("Audio520146_PlaylistManager");
        // The status starts as UNKNOWN only in memory; preferences keep whatever the last instance
        // wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent. The 0L maximum age turns off the age check in loadPlaylist,
     * which only tests positive values, so this factory never yields STALE. An intent sent without
     * that extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.action.LOAD", null, context, Audio520146_PlaylistManager.class);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null without changing status when the file was cancelled, so the caller's LOADING
     * status stays; a file that failed to read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the volatile field so that onStartCommand and onDestroy can mark this file
        // CANCELLED while the load is still running.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The time is read before load, so the time spent reading the file does not count
                // toward its age. For example, with a maximum of 86,400,000 ms and a timestamp
                // 90,000,000 ms before now, age exceeds the maximum and the result is STALE with
                // null.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    long age = now - playlistFile.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is told before returning; onHandleIntent later sets
                    // currentPlaylist and sends the broadcast.
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper and after the service has
     * stopped. It returns UNKNOWN when no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return status;
        }
    }

    /**
     * Every action and broadcast name in this class starts with this prefix, but the extra keys
     * use a different one.
     */
    public static String getActionPrefix()
    {
        return "com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.";
    }

    /**
     * Seeds the shared static playlist that the EXPAND and SAVE branches read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Both failure paths, a null playlist or null or empty filename, and an IOException from save,
     * end in ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, filename);
                // SAVED is written before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast sent
     * right after this call.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reads the field, so every caller sets the failure status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these predicates reads the stored status once and compares it with the states named.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService creates this before it delivers any intent to onHandleIntent, so the
        // broadcast calls can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file still loading or saving is marked cancelled, except while status is SAVING, so a
        // save underway is left to finish. A builder that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            playlistFile.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored first so that isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is missing.
            long maxAgeMillis = intent.getLongExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation can come from the flag set in onStartCommand, from the file's saveMode,
            // or from a builder left by an earlier EXPAND on this instance. It overrides the
            // status from loadPlaylist, even FRESH. In that case AudioService was already told,
            // but currentPlaylist stays unchanged.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent loaded = new Intent();
                loaded.setAction("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only here, after the cancel check, so a cancelled
                // load never swaps it.
                currentPlaylist = playlist;
                loaded.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
                loaded.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loaded);
                return;
            }
            // A null result without an exception keeps whatever status loadPlaylist left, such as
            // STALE, NOT_FOUND or ERROR_LOADING, and sends it along.
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS", status.name());
            notLoaded.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoaded);
            return;
        }
        if ("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.action.EXPAND".equals(action))
        {
            // Builds a new playlist with the current one's id and name. Folder, shuffle, repeat
            // and player state are copied over, and tracks come from four string-array resources
            // named by id extras. An absent id extra reads as 0.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist original = currentPlaylist;
            if (original == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            boolean saveAfterExpanding = false;
            int filesResId = intent.getIntExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, because "".equals(null) is false. With the flag
            // set, saveAfterExpanding becomes true, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            Playlist playlist;
            // A cancel that arrived before the build starts is reported with the original id, and
            // no resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else
            if (original != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in the field so that a CANCEL arriving during addTracks or build can
                    // reach it.
                    playlistBuilder = new Playlist.Builder(original.id, original.name);
                    if (playlistBuilder != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        playlistBuilder.folder = original.folder;
                        playlistBuilder.shuffleMode = original.shuffleMode;
                        playlistBuilder.repeatMode = original.repeatMode;
                        playlistBuilder.playerState = original.playerState;
                        playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
            } else
            {
                playlist = null;
            }
            // A builder cancelled mid-build reports CANCELLED_EXPANDING even if build still
            // returned a playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                // EXPANDED is stored and AudioService is told before currentPlaylist is replaced
                // and the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expanded = new Intent();
                expanded.setAction("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expanded.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(expanded);
                if (saveAfterExpanding)
                {
                    // Status then moves on to SAVING and ends at SAVED or ERROR_SAVING, with a
                    // second broadcast after PLAYLIST_EXPANDED.
                    savePlaylist(playlist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again and treats a null currentPlaylist or filename as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The filename comes straight from the intent; a missing extra gives null.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancel requests are handled in onStartCommand
        "com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the work in progress at once instead of waiting behind it in the queue. The intent is
        // still handed to super afterwards.
        if (intent != null && "com.soldeno.sabyan.gambus.Audio520146.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Nothing resets this flag on the instance. LOAD or EXPAND intents already queued
            // behind the cancel will therefore report CANCELLED_LOADING or CANCELLED_EXPANDING.
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
            }
            if (playlistBuilder != null)
            {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the main thread and read on the worker; volatile makes the write visible between
     * the two threads.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the most recent file loaded or saved, and stays set after the work ends.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder playlistBuilder;
}
