/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Progress is written to
 * SharedPreferences by setStatus, so the static query helpers can read it from any component
 * without a service instance. The static currentPlaylist links the actions: LOAD and EXPAND
 * replace it, EXPAND reads it as its source, and SAVE writes it out. A CANCEL intent is acted on
 * in onStartCommand on the main thread, where it flags the running loader and expander that the
 * worker thread checks.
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

public class Audio520125_PlaylistManager extends IntentService
{

    /**
     * Static, so it persists across service instances in the same process; setCurrentPlaylist, a
     * successful LOAD and a successful EXPAND assign it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns this on the worker thread; the same field holds the file object for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set to true by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status;

    public Audio520125_PlaylistManager()
    {
        super("Audio520125_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
        playlistLoader = null;
        playlistExpander = null;
    }

    /**
     * The zero maximum age makes loadPlaylist skip its age check; an intent without this extra
     * gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.LOAD", null, context,
                Audio520125_PlaylistManager.class);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING (also
     * for a file that is not a saved playlist); a cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field before loading starts so a CANCEL on the main thread can mark this
        // loader cancelled while load is still running.
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // Age is measured from when loading began. Example: timestamp 1,000 and now
                // 86,402,000 give an age of 86,401,000, which exceeds a one-day limit of
                // 86,400,000, so the result is STALE; a negative age, from a timestamp in the
                // future, is also STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // A positive maximum age rejects saved playlists that are too old
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a load that passes the age check is converted, recorded as FRESH and
                    // handed to AudioService; the PLAYLIST_LOADED broadcast is sent later by
                    // onHandleIntent.
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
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
     * Returns the status persisted by setStatus, or UNKNOWN when none has been written yet; the
     * stored name must match a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return status;
        }
    }

    /**
     * Every action and broadcast string used here begins with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during save all end at the same
     * ERROR_SAVING status and error broadcast; success sends PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the shared loader field so onDestroy and CANCEL can reach the file object;
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field is updated first, then commit writes synchronously, so a getStatus call from
     * another component sees the new value as soon as this returns; commit blocks the worker
     * thread, not the UI thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager", Context.MODE_PRIVATE);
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
     * The status extra comes from the field, so every caller sets the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.ERROR");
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

    /**
     * These checks read the persisted status, so they report the last value written, even by an
     * earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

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

    /**
     * All broadcasts go through this manager; onCreate runs before any intent reaches
     * onHandleIntent, so it is set by then.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished load as cancelled unless a save is in progress, so a save is not
     * interrupted partway, and cancels an expander that is still pending or running.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the single worker thread; intents are handled one after another, and a null intent
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is written before the filename check, so a missing or empty filename
                // moves straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, even when a playlist was returned.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so a receiver can fetch
                            // it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // Sent when loading finished without a playlist; the status extra holds
                        // whatever loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the source.
                Playlist original = currentPlaylist;
                if (original != null)
                {
                    String playlistId = original.id;
                    // All four resource ids default to 0 when the extra is absent; each one must
                    // name a string array for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.soldeno.sabyan.gambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.soldeno.sabyan.gambus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; saving then goes to savePlaylist, which
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist expanded;
                    // Checked before any work, so a CANCEL that arrived earlier stops expansion
                    // right away.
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
                            // Assigned to the field before building so onStartCommand and
                            // onDestroy can cancel this builder.
                            playlistExpander = new Playlist.Builder(original.id, original.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded copy keeps the original id, name, folder, shuffle
                                // and repeat modes and player state; only the tracks come from the
                                // resource arrays.
                                playlistExpander.folder = original.folder;
                                playlistExpander.shuffleMode = original.shuffleMode;
                                playlistExpander.repeatMode = original.repeatMode;
                                playlistExpander.playerState = original.playerState;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // Cancellation seen after building takes precedence, so a finished expanded
                    // playlist is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        // Order: EXPANDED is recorded, AudioService is notified, the static
                        // playlist is replaced and PLAYLIST_EXPANDED is sent; an optional save
                        // follows and moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no current playlist exists, so the error carries neither filename
                // nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again when its arguments are valid; setting it here
                // also covers the path that fails straight away.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancellation is handled in onStartCommand
            if ("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.CANCEL".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL takes effect
     * while an earlier intent is still being handled; the CANCEL intent itself is then queued and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null
                && "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
