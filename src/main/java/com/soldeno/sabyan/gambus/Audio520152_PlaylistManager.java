/*
 * Runs as an IntentService that, one request at a time on its worker thread, loads a cached
 * playlist from app-private storage, expands the current playlist with tracks from resource string
 * arrays, or saves a playlist back to a file. Requests arrive as intents whose actions share one
 * prefix, and results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. The static current playlist ties the actions together, since load and
 * expand replace it while expand and save read it. Every step records its status in a volatile
 * field and in shared preferences, so the static readStatus helpers can poll progress from other
 * components. Cancel requests are handled on the main thread in onStartCommand, which flags the
 * storage or expander object that the worker is using at that moment.
 */
package com.soldeno.sabyan.gambus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio520152_PlaylistManager extends IntentService {

    /**
     * Prefix for every request and broadcast action; getPrefix exposes it so receivers can match
     * the broadcast actions.
     */
    private static final String INTENT_ACTION_PREFIX = "com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.";

    /**
     * Extras use their own prefix, which is not the action prefix.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.soldeno.sabyan.gambus.PlaylistManager.extra.";

    // actions
    private static final String ACTION_BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";


    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

    /**
     * Carried by loaded and expanded broadcasts, and by error broadcasts when an id is known.
     */
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Resource IDs of the four string arrays that expand reads; an absent extra becomes 0, which
     * getStringArray rejects with Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent's filename is not "".
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // how old can the saved playlist file be, before we consider it too stale to load.
    private static final int MAX_SAVED_PLAYLIST_AGE_MS = 1000 * 60 * 60 * 24; // 24 hours


    /**
     * Load reads this with a default of MAX_SAVED_PLAYLIST_AGE_MS (86,400,000 ms); a value of 0
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives a single service instance for as long as the process lives, and other
     * classes can reach it through the accessors below.
     */
    private static Playlist currentPlaylist ;
    /**
     * Volatile because broadcastError on the worker thread and onDestroy on the main thread both
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The main thread sets saveMode on this object while the worker thread loads or saves with it;
     * volatile makes the newest reference visible to both threads.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set only by onStartCommand and never reset by this class, so the load and expand checks in
     * this instance see it from then on.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public static String getPrefix(){
        return INTENT_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Reads the same preferences file and "STATUS" key that setStatus writes, so it works while
     * the service is not running; a missing key gives UNKNOWN, and valueOf throws if the stored
     * name matches no constant.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String SHARED_PREFS = "com.soldeno.sabyan.gambus.Audio520152.PlaylistManager";
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains("STATUS")){
                status = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each helper re-reads preferences on every call; for example, a stored EXPANDING makes this
     * one, isExpanding and isSavingOrExpanding all return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){

        PlaylistStatus status = readStatus( contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates and configures an intent to load the specified playlist from cache,
     * whatever its age.
     *
     * @param filename The cached playlist filename. Must not be null or "".
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0L fails the maxAgeMillis > 0 test in loadPlaylist, so the cached file
        // loads whatever its timestamp.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio520152_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Audio520152_PlaylistManager() {

        // The name is given to the worker thread.
        super("Audio520152_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained before any intent is handled, so every send in onHandleIntent and its helpers
        // can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // don't abort a save operation
        if (status != PlaylistStatus.SAVING ) {

            // When status is anything but SAVING, an in-progress load or save is marked CANCELLED;
            // the load branch later checks playlistStorage.isCancelled().
            if(playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving() )) {

                playlistStorage.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
            }
        }

        // abort any running expander operation
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {

            // The expand branch checks playlistExpander.isCancelled() after build, so a cancelled
            // expansion ends as CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Stored first so pollers see LOADING for as long as the file read runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_SAVED_PLAYLIST_AGE_MS);

                // Null or "" skips loading and reports ERROR_LOADING instead.
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel flags overrides a successful load: the result is
                    // dropped, currentPlaylist keeps its old value and an error broadcast with
                    // CANCELLED_LOADING goes out.
                    if(cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else {
                        // loadPlaylist has already set the status: FRESH when a playlist comes
                        // back, and otherwise STALE, NOT_FOUND or ERROR_LOADING.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // playlist was loaded
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so a receiver calling
                                // getCurrentPlaylist already sees the loaded playlist.
                                currentPlaylist = loadedPlaylist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        } else {
                            // playlist was not loaded
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get the status name, so they can tell a stale file from a
                            // missing or unreadable one.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);


                            broadcastManager.sendBroadcast(notLoadedIntent);

                            return;
                        }

                    }
                }
                else {
                    // null or empty filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename extra is left out of the error broadcast when the filename is
                    // null.
                    broadcastError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a setCurrentPlaylist call during expansion cannot
                // change the master that is being extended.
                final Playlist masterPlaylist = currentPlaylist;

                if (masterPlaylist != null) {
                    String masterPlaylistId = masterPlaylist.id;

                    Playlist expandedPlaylist = null;
                    final int filesCsvArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesCsvArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsCsvArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesCsvArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A "" filename forces false; a null filename still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(filename)) ? intent .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Checked before any resources are read, so an earlier cancel skips the build
                    // entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,masterPlaylist.id);
                        return;
                    }
                    else if (masterPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // Held in the field so onStartCommand and onDestroy can cancel this
                            // build from the main thread.
                            playlistExpander = new Playlist.Builder(masterPlaylist.id, masterPlaylist.name);

                            if (playlistExpander != null) {

                                String[] deltaFiles = resources
                                        .getStringArray(filesCsvArrayResId);
                                String[] deltaTitles = resources
                                        .getStringArray(titlesCsvArrayResId);
                                String[] deltaDescriptions = resources.getStringArray(descriptionsCsvArrayResId);
                                String[] deltaTrackTypes = resources.getStringArray(trackTypesCsvArrayResId);

                                // carry the master playlist's properties over to the expander
                                playlistExpander.folder = masterPlaylist.folder;
                                playlistExpander.shuffleMode = masterPlaylist.shuffleMode;
                                playlistExpander.repeatMode = masterPlaylist.repeatMode;
                                playlistExpander.playerState = masterPlaylist.playerState;


                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                expandedPlaylist = playlistExpander.addTracks(deltaFiles, deltaTitles, deltaDescriptions, deltaTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during build takes priority over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }

                    else if (expandedPlaylist != null) {

                        // AudioService hears of the expansion before the UI broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify AudioService of the expansion
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // publish the expanded playlist to the UI
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers and a following save
                            // both use the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpand) {
                            // Runs on the same worker thread, so status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING, and any saved broadcast follows
                            // the expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }

                } else {
                    // No current playlist, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }


            }
            else if (ACTION_SAVE.equals(action)) {

                // Stored before savePlaylist so that onDestroy, which reads the field, leaves the
                // write alone.
                setStatus(PlaylistStatus.SAVING);

                final Playlist masterPlaylist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; a null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(masterPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, not after queued work, so the
        // cancel reaches a load, save or expansion that the worker is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistStorage != null) {
                playlistStorage.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;

            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop the service
            stopSelf();


        }

        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);


    }

    /**
     * Retrieve the playlist from app-private storage, and construct a playlist
     * model.
     *
     * @return The playlist model.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null unless the file loads, is not cancelled or failed, and is fresh enough.
        Playlist loadedPlaylist = null;
        // Held in the field rather than a local so a cancel from the main thread can set CANCELLED on
        // the read in progress.
        playlistStorage = new Playlist.PlaylistFile();

        if (playlistStorage != null) {

            try {

                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                if ( !playlistStorage.isCancelled() && !playlistStorage.isFailed()) {

                    final long age = now - playlistStorage.timestamp;

                    // Example: timestamp 1,000, now 86,402,000 and default max age 86,400,000 give
                    // an age of 86,401,000, which is over the limit, so STALE; a timestamp later
                    // than now gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        // out of date, refresh
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Only this fresh path builds the playlist and notifies AudioService.
                        loadedPlaylist = playlistStorage.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(loadedPlaylist);

                    }
                } else if (playlistStorage.isFailed()) {
                    // A cancel without a failure leaves status at LOADING; the caller's cancel
                    // check then reports it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }


            } catch (FileNotFoundException e) {

                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    private void savePlaylist(Playlist playlist,String filename){

        // Rejects a null playlist or a null or "" filename before any file work; the error
        // broadcast includes the filename only if it is not null.
        if(playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a cancel through onStartCommand can set CANCELLED on this write.
            // onDestroy leaves it alone while status is SAVING.
            playlistStorage = new Playlist.PlaylistFile(
                    playlist);

            if(playlistStorage == null) {

                return;
            }

            try {

                // SAVED and the saved broadcast follow only if this returns without an
                // IOException.
                playlistStorage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(savedIntent);


            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                // Status is ERROR_SAVING by now, so the broadcast's status extra reports the
                // failed save.
                broadcastError(filename,null );

            }

        }
    }


    private void broadcastError(String filename, String playlistId){

        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always included, so a receiver can tell from the status name which stage failed and why,
        // for example CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {

        // The field is updated first, so broadcastError and onDestroy use the new value.
        status = newStatus;
        // Must match the file name and key that readStatus uses, or pollers will only ever see
        // UNKNOWN.
        final String SHARED_PREFS = "com.soldeno.sabyan.gambus.Audio520152.PlaylistManager";
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString("STATUS", newStatus.name());
                // commit() writes synchronously, which holds only the worker thread, since every
                // caller runs there; readStatus sees the new value once this returns.
                spe.commit();
            }

        }

    }

}
