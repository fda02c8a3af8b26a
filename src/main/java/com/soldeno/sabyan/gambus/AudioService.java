/*
 * Drives one MediaPlayer at a time through Stopped, Preparing, Playing and Paused, mirroring each
 * change into the playlist and broadcasting it. Commands arrive through onStartCommand on the main
 * thread. Playlists arrive from manager threads through the static instance and handOver, where
 * adopt either completes a waiting PLAY, posting the start to the main handler, or swaps in a
 * fresh copy of the current playlist. Each new track releases the old player, picks its source in
 * setDataSource and prepares asynchronously; callbacks from a replaced player are ignored.
 */
package com.soldeno.sabyan.gambus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service around MediaPlayer that plays the tracks of one
 * playlist. Screens bind with START and send PLAY (TRACK_INDEX), PAUSE, STOP, NEXT and PREV; the
 * service reports by local broadcast (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR). A PLAY for a playlist it does not hold (PLAYLIST_ID) loads that playlist
 * through the PLAYLIST_LOAD_INTENT it carries and plays the track once its manager has loaded it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped goes to Preparing in playCurrent, then to Playing in onPrepared or resume; Playing
     * and Paused switch back and forth. A PAUSE during Preparing gives Paused, which onPrepared
     * then leaves alone, and stop or a failure returns any state to Stopped.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    public static final String ACTION_START = "com.soldeno.sabyan.gambus.audio.action.START";
    public static final String ACTION_PLAY = "com.soldeno.sabyan.gambus.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.soldeno.sabyan.gambus.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.soldeno.sabyan.gambus.audio.action.STOP";
    public static final String ACTION_NEXT = "com.soldeno.sabyan.gambus.audio.action.NEXT";
    public static final String ACTION_PREV = "com.soldeno.sabyan.gambus.audio.action.PREV";

    public static final String BROADCAST_STATE_CHANGED = "com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.soldeno.sabyan.gambus.broadcast.ERROR";

    public static final String EXTRA_PLAYER_TYPE = "com.soldeno.sabyan.gambus.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.soldeno.sabyan.gambus.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.soldeno.sabyan.gambus.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.soldeno.sabyan.gambus.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.soldeno.sabyan.gambus.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "com.soldeno.sabyan.gambus.extra.TITLE";
    public static final String EXTRA_STATE = "com.soldeno.sabyan.gambus.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.soldeno.sabyan.gambus.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.soldeno.sabyan.gambus.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE";

    /**
     * While Playing, a POSITION_CHANGED broadcast goes out this often.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the managers' static hand-overs. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms; used once. */
    public int startPosition;

    /**
     * Bound to the main looper, so runnables posted from manager threads in adopt, and the
     * position ticks, run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * These three are volatile because handOver reads and writes them on a manager thread.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. It guards every player call that needs a
     * prepared player: resume, getDuration, getPosition and seekTo.
     */
    private boolean prepared;
    /**
     * Not cleared by stop, which is why isStreaming also checks that the state is not Stopped.
     */
    private boolean streaming;
    /**
     * Read from EXTRA_PLAYER_TYPE on bind and start, keeping the old value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private String nowPlayingText = "";
    /** Play the requested track once its playlist is loaded; a screen handing over a playlist turns it off. */
    private volatile boolean autoPlay;
    /**
     * Non-null only while a PLAY waits for its playlist; adopt, the failure receiver or a failed
     * send clears it.
     */
    private volatile String pendingPlaylistId;
    private volatile int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself on its first run after the state leaves Playing, so no
            // separate cancel is needed on a state change.
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** A manager (on its worker thread) loaded a playlist; the player takes it when it is its own. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A manager (on its worker thread) expanded a playlist; the player takes it when it is its own. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(Playlist newPlaylist) {
        // Runs on the calling manager's thread; holding Playlist.updateLock makes concurrent
        // hand-overs take turns. With no running service, the playlist is dropped.
        synchronized (Playlist.updateLock()) {
            AudioService service = instance;
            if (service != null && newPlaylist != null)
                service.adopt(newPlaylist);
        }
    }

    /**
     * Takes a playlist a PLAY request waits for, and plays it; or, for a new copy of the playlist
     * being played, carries the current track and state into the copy and plays on from it. A copy
     * without the track being played is left alone.
     */
    private void adopt(final Playlist newPlaylist) {
        // Example: a PLAY for "p2" at track 3 is waiting. When "p2" arrives it becomes the
        // playlist at once, and track 3 is started later on the main thread.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            final int index = pendingTrackIndex;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    unregisterManagerReceiver();
                    // The start is skipped if a screen called setAutoPlay(false), or if another
                    // playlist replaced this one before the post ran.
                    if (autoPlay && playlist == newPlaylist) {
                        autoPlay = false;
                        newPlaylist.setCurrentIndex(index);
                        playCurrent();
                    }
                }
            });
            return;
        }
        Playlist current = playlist;
        // Only a different object that matches the playlist being played is taken; anything else
        // is ignored.
        if (current == null || !current.matches(newPlaylist) || current.isSameInstance(newPlaylist))
            return;
        AudioItem item = currentItem;
        // The track is looked up by identity first, then by uri. For example, if the playing uri
        // moved from index 2 to 5 in the copy, the copy's current index becomes 5.
        int index = item != null ? newPlaylist.indexOf(item) : -1;
        if (index == -1 && item != null)
            index = newPlaylist.indexOfUri(item.uri);
        // While a track plays or is paused, a copy without it is refused, so the old playlist
        // stays. When Stopped, the copy is taken with -1 as its current index.
        if (index == -1 && state != PlayerState.Stopped)
            return;
        newPlaylist.setCurrentIndex(index);
        // Only the pointer and the state move to the copy; the MediaPlayer keeps playing without a
        // restart.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared first thing in onDestroy, so handOver only reaches a live service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Every bind gets its own ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent, which leaves the command as a no-op apart from the return
        // value.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP also ends the started service; bound clients keep it alive until they unbind.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist p = playlist;
            // Nothing is played when advance reports there is no next track.
            if (p != null && p.advance(Playlist.AdvanceReason.MANUAL))
                playCurrent();
        } else if (ACTION_PREV.equals(action)) {
            Playlist p = playlist;
            if (p != null && p.size() > 0) {
                p.previous();
                playCurrent();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first so hand-overs stop arriving, and then every pending post,
        // including adopt's start and the ticker, is removed before the player is released.
        instance = null;
        unregisterManagerReceiver();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private void play(Intent intent) {
        // With no TRACK_INDEX, -1 is used; it is invalid, so the current track or track 0 is
        // chosen below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // A PLAY naming another playlist, or arriving while none is held, goes to the load path
        // instead of playing.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            loadAndPlay(intent, playlistId, index);
            return;
        }
        if (p == null || p.size() == 0) {
            stop();
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
            return;
        }
        // Example: index 7 in a 5-track playlist whose current index is 2 plays track 2; if the
        // current index is also invalid, track 0 plays.
        if (!p.isValidIndex(index))
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        p.setCurrentIndex(index);
        // Does not restart the track already held by a live player.
        if (player != null && state != PlayerState.Stopped && AudioItem.areSame(p.getItem(index), currentItem)) {
            // Already this track: a paused one resumes, a playing one plays on.
            if (state == PlayerState.Paused)
                resume();
            return;
        }
        playCurrent();
    }

    /** Sends the playlist's load intent; the manager then hands the playlist over (see adopt). */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // The old track stops before loading, so it does not keep playing under the new playlist's
        // title.
        stop();
        if (loadIntent == null) {
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);
        // The pending fields are set before the receiver is registered and the intent sent, so
        // even an immediate hand-over finds the request.
        pendingTrackIndex = index;
        pendingPlaylistId = playlistId;
        autoPlay = true;
        if (managerPrefix != null) {
            unregisterManagerReceiver();
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    // The manager could not load the playlist the request waits for.
                    if (pendingPlaylistId != null) {
                        pendingPlaylistId = null;
                        autoPlay = false;
                        broadcastError(getString(R.string.audio_error_playlist_not_loaded));
                    }
                    unregisterManagerReceiver();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never deliver the playlist, so the wait is dropped at
            // once.
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** Prepares and plays the playlist's current track. */
    private void playCurrent() {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getCurrentItem() : null;
        // The previous player is released first, and because player is replaced, a late callback
        // from the old one fails the mp != player checks.
        releasePlayer();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        setNowPlayingText(titleOf(item));
        // Listeners get TRACK_CHANGED before the Preparing state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The listeners are attached before setDataSource, so an error raised while preparing
        // still reaches onError.
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            setDataSource(mp, p, item);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            failed(item);
        }
    }

    /**
     * The one place that chooses where a track is played from: an asset from the playlist's asset
     * folder, anything else from its cached copy when the cache holds one, else from its uri
     * (streamed when remote).
     */
    private void setDataSource(MediaPlayer mp, Playlist p, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Example: folder "p1" and uri "a.mp3" open the asset "p1/a.mp3". The descriptor is
            // closed once setDataSource returns.
            try (AssetFileDescriptor afd = getAssets().openFd(p.folder + "/" + item.uri)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            streaming = false;
        } else {
            String cached = AudioCacheService.getCachedFile(item.uri);
            mp.setDataSource(cached != null ? cached : item.uri);
            // True only for a remote uri with no cached copy; a cached file or a local uri is not
            // streaming.
            streaming = cached == null && item.isRemote();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        // A stored start position is applied once and reset, so the next track starts at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        // A PAUSE while preparing leaves the prepared track paused.
        if (state == PlayerState.Preparing)
            resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        Playlist p = playlist;
        // At the end of the playlist, when advance returns false, the service stops rather than
        // replaying.
        if (p != null && p.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            failed(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void failed(AudioItem item) {
        stop();
        broadcastError(getString(R.string.audio_error_cannot_play, item != null ? titleOf(item) : ""));
    }

    private void resume() {
        // Before preparation, the state only returns to Preparing, and onPrepared starts playback
        // later.
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
            // The callback is removed before the immediate run, so only one ticking chain exists
            // and a position is broadcast at once.
            handler.removeCallbacks(positionTicker);
            positionTicker.run();
        } else {
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Only a playing player is paused. A preparing one just changes state, which stops
        // onPrepared from starting it.
        if (state == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
        }
        if (state == PlayerState.Playing || state == PlayerState.Preparing)
            setState(PlayerState.Paused);
    }

    private void stop() {
        releasePlayer();
        // Always releases the player, but broadcasts only when the state really changes, so
        // repeated stops stay quiet.
        if (state != PlayerState.Stopped)
            setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private static String titleOf(AudioItem item) {
        if (item.title != null && item.title.length() > 0)
            return item.title;
        return item.uri != null ? item.uri.substring(item.uri.lastIndexOf('/') + 1) : "";
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist p = playlist;
        // The state is copied into the playlist, so a copy handed over in adopt, or any screen
        // reading the playlist, sees it.
        if (p != null)
            p.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** The track being played (or last played), which may no longer be in the playlist. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        // Without a playlist, this reports OFF here and SEQUENTIAL for shuffle.
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null)
            p.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The length of the prepared track in ms, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Whether the current track is played from the network. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Seeks the prepared track, or sets where the next one starts. */
    public void seekTo(int position) {
        // Before preparation the seek is only stored for onPrepared and is not broadcast.
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            startPosition = position;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        // Passing false cancels the start that adopt posts for a loaded playlist.
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        // The action getters return the same strings onStartCommand dispatches on, so bound
        // screens can build command intents from the service.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
