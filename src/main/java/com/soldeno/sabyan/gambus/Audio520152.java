/*
 * Runs an audio playlist screen. It binds to AudioService for playback and AudioCacheService for
 * downloads in onStart, and unbinds both in onStop. It listens for local broadcasts from the
 * player, the ringtone service and Audio520152_PlaylistManager, and mirrors them into the seek
 * bar, time labels, play and pause buttons and RecyclerView list. When the track arrays hold
 * expandable tracks, the playlist comes from the manager through LOAD, EXPAND and SAVE intents,
 * with the playlist object passed through the manager's static current-playlist slot; otherwise it
 * is built directly from resources in onCreate. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both the screen's playlist and the service's. Context-menu entries
 * set ringtones after the write-settings and storage permission steps, share tracks, drive cache
 * downloads and open a track-info dialog filled by background lookup tasks.
 */
package com.soldeno.sabyan.gambus;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio520152 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event"; the callers in this class
     * discard the result.
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    // NOTE: Actual code to play audio
    private AudioService mAudioService;
    /**
     * Set true in onServiceConnected and false on disconnect or in onStop; playTrack binds again
     * when it is false.
     */
    private boolean mServiceBound = false;
    /**
     * Set whenever bindService is called for the player and cleared only in onStop, so a bind that
     * never connected is still unbound there.
     */
    private boolean mBindingInProgress = false;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it is
     * consumed once by onServiceConnected or updatePlaylistAdapter, whichever first has both a
     * service and a playlist, and is then reset to -1.
     */
    private int mAutoPlayTrackIndex = -1;
    /**
     * When set, track 0 is started once the service and playlist are both present; onCreate clears
     * it, and every consumer clears it after use.
     */
    private boolean mAutoPlayOnConnect;
    /**
     * True when Playlist.isExpandable reports expandable entries in the track arrays; it gates the
     * load, save and expand calls and is carried across recreation in the saved state.
     */
    private boolean mPlaylistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mRetainingConfig;

    /**
     * Phase of the paused-time blink; it starts false, so the first tick hides the time label.
     */
    private boolean mBlinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; several checks
     * compare it with the no_track string before overwriting the title, and it is saved as
     * "StatusText".
     */
    private String mStatusText;
    private TextView mTrackTitleView;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeText;
    private TextView mTotalTimeText;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast mToast = null;

    // NOTE: Playlist stuff
    private boolean mNeedsRefresh;
    /**
     * Looked up once in onCreate; many methods dereference it without a null check, so it must
     * exist before any receiver or click handler runs.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private Playlist mPlaylist;
    /**
     * Holds the refresh menu item only while onCreateOptionsMenu keeps it (mNeedsRefresh set);
     * expanding its action view shows refresh progress and collapsing it hides it.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Records a refresh request made before the menu item existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean mRefreshPending;

    // NOTE: Track info loading, dialog
    AudioItem mPendingTrackInfoItem;
    /**
     * The running lookup behind progress dialog 3; it is cancelled when that dialog is cancelled
     * and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask mTrackInfoTask;
    private AudioCacheService mAudioCacheService;
    private ServiceRegistration mCacheLoader;
    /**
     * Holds what bindService returned, so onStop unbinds the cache only when the bind was
     * accepted.
     */
    private boolean mCacheBound;
    /**
     * Created on each cache connection and cancelled in onStop before the cache service reference
     * is dropped.
     */
    private Audio520152.CacheSyncTask mCacheSyncTask;
    /**
     * The mTrackInfo text fields hold what dialog 2 shows; they are filled by the lookup callbacks
     * or fillStreamTrackInfo and saved and restored with the instance state.
     */
    String mTrackInfoTitle;
    String mTrackInfoArtist;
    String mTrackInfoAlbum;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Vertical scroll of the info text; it is saved only while dialog 2 is showing, reset to 0 for
     * each new lookup result, and reapplied after layout in onPrepareDialog.
     */
    int mTrackInfoScrollY;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; a restored
     * true value also lifts the age limit on the playlist load in onCreate.
     */
    boolean mShowingTrackInfo;
    /**
     * Url of the last live-stream status page that gave no stats or a bad line;
     * hasNewTrackInfoHtml skips a new fetch for that url. It is marked volatile so a write from
     * one thread is seen by reads on another.
     */
    volatile String mLastBadHtml;
    /**
     * Content view of dialog 2, replaced each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;

    /**
     * Shared by all instances; isParentReachable uses it to test whether the "material" theme is
     * supported.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();
    /**
     * Parent screens are named by the string array resource activity_000_classes.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() { return activityHelper.supportsTheme(this, "material"); } // NOTE: Checks to see if Parent activity will work
    private static boolean enabledByDefault = true;
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    // NOTE: Used to get part of title for the ActionBar/Toolbar, can also be used for other things
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio520152_activity_title); }

    // NOTE: Used to get part of event name while raising analytics events
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Resource id of the app name, resolved once in onCreate; it fills the share text when no
     * track text is available.
     */
    private int appNameRes = -1;

    /**
     * Track and sound type waiting on a permission step, with -1 meaning none. The type is 1, 2 or
     * 3 as chosen in the context menu and doubles as the request code for the storage permission.
     */
    private int mPendingPermissionTrack = -1;
    private int mPendingPermissionType = -1;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Binds the player unless it is bound or a bind is pending, binds the cache unless it is
     * bound, and registers each receiver only while its field is null; onStop nulls those fields,
     * so every start registers once. mAudioService is not cleared in onStop, so on a restart the
     * closing refresh uses the reference from the previous binding until onServiceConnected
     * replaces it.
     */
    @Override protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // NOTE: Bind to Player service
        if (!mServiceBound && !mBindingInProgress) {
            // The flag is raised before bindService so a second onStart before the connection
            // arrives does not bind twice.
            mBindingInProgress = true;
            Intent playerIntent = new Intent("com.soldeno.sabyan.gambus.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the player and unbound with it in onStop.
        if (!mCacheBound)
            mCacheBound = bindService(new Intent("com.soldeno.sabyan.gambus.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // NOTE: Register interest in local internal broadcasts from Player service
        if (mAudioServiceReceiver == null) {
            // Player events: state changes, now-playing text, seek position, track change and
            // errors, all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
        }
        // Ringtone results from SetRingtoneService arrive here after setSoundForItem starts that
        // service.
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soldeno.sabyan.gambus.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
        }
        if (mPlaylistManagerReceiver == null) {
            // Answers from the playlist manager to the LOAD, EXPAND and SAVE intents sent by
            // loadPlaylist, expandPlaylist and savePlaylist.
            IntentFilter intentFilter = new IntentFilter("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
        }

        // NOTE: Update UI from audio clock
        refreshSeekBarAndControls();
    }

    /**
     * Only expandable playlists are reloaded. An EXPANDED status builds a fresh expansion. SAVED
     * reloads the file if it is no older than one day (DAY_IN_MILLIS). Any other status
     * does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        // NOTE: Load or refresh current playlist
        if (mPlaylistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio520152_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases tasks, bindings, receivers and cached views in an order that keeps each step valid.
     */
    @Override protected void onStop() {
        super.onStop();

        // NOTE: Save current playlist state
        if (mPlaylistExpandable && !Audio520152_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Cancelled before the cache unbind because doInBackground reads
        // activity.mAudioCacheService, which is set to null just below.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // NOTE: Unbind from Player service
        if (mServiceBound || mBindingInProgress) {
            // A bind still waiting for its connection, or one whose service disconnected, is
            // released too. Both flags are reset so the next onStart binds again.
            unbindService(mPlayerConnection);
            mServiceBound = false;
            mBindingInProgress = false;
        }
        // With mAudioCacheService null, the context-menu cache actions fall back to sending
        // intents to AudioCacheService.
        if (mCacheBound) {
            unbindService(cacheConnection);
            mCacheBound = false;
            mAudioCacheService = null;
        }

        // NOTE: Unregister receivers
        if (mAudioServiceReceiver != null) {
            // Each receiver field is nulled after unregistering so the next onStart registers a
            // fresh receiver.
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The paused time stops blinking while the screen is stopped; onServiceConnected starts it
        // again.
        stopBlinking();

        // NOTE: Discard currently displayed info
        mTrackTitleView = null;
        // With mSeekBar null, a pending progressUpdater run returns without reposting, which ends
        // the one-second update chain; POSITION_CHANGED updates are also skipped until
        // refreshSeekBarAndControls looks the bar up again.
        mSeekBar = null;
        // Also clears mRefreshPending, so the refresh indicator is not replayed when the menu is
        // next created.
        hideRefreshItem();
    }

    /**
     * Cancels any running track-info lookup and drops the pending item and the service reference
     * before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 means no swatch colour; only a real colour repaints the control panel, while
     * the icon tints are reapplied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int mainPrimaryColor, int textAndIconColor) {
        if (mainPrimaryColor != -1) {
            toolbarColor = mainPrimaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textAndIconColor);
    }

    /**
     * Colour taken from the swatch and used as the control panel background.
     */
    private int toolbarColor;
    /**
     * Starting tints, kept until applyToolbarColors resolves them from the toolbar theme or a
     * swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;

    // NOTE: Set Ringtone feature
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags gates one context-menu entry in onCreateTrackContextMenu and is checked
     * again in onContextItemSelected before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Resolves two tints: primary for play, pause, previous, next, the title and both time labels,
     * and secondary for the shuffle and repeat icons, which updateShuffleIndicator and
     * updateRepeatIndicator switch to primary when a mode is on.
     */
    private void applyToolbarColors(int textAndIconColor) {
        // With -1 the primary tint comes from the text colour of the toolbar theme; if the theme
        // attribute resolves to 0, the previous primaryTint stays.
        if (textAndIconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else
            primaryTint = textAndIconColor;
        // Secondary defaults to primary and is replaced by the theme's secondary text colour
        // derived from primary when a toolbar theme exists.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }

        // Each view is looked up and tinted only when the layout has it, so a control panel
        // missing some buttons still works.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryTint);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryTint);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView iconShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconShuffle != null)
            iconShuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView iconRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconRepeat != null)
            iconRepeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryTint);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.soldeno.sabyan.gambus.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts a loaded or expanded playlist, starts an expansion when loading failed, and hides the
     * refresh progress when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For LOADED, mayAdoptPlaylist is computed against the old mPlaylist before it is
            // replaced. It is true only when a service is bound and it holds either no playlist or
            // one matching this screen's, so a service playing some other playlist is left alone;
            // with no service it is false.
            if ("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // NOTE: Determine if we should use the new playlist in the audioService ...
                boolean mayAdoptPlaylist = !(mAudioService == null ||
                                            mAudioService.getPlaylist() != null &&
                                                    !mAudioService.getPlaylist().matches(mPlaylist));
                // The modes are read from preferences before the new playlist is installed, so the
                // user's saved choice overrides whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through the manager's static current-playlist
                // slot, not through the broadcast intent.
                Playlist playlist = Audio520152_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // NOTE: Set the current playlist
                    mPlaylist = playlist;
                    // Playlist objects are shared with the manager's static slot, so these mode
                    // writes are visible through it as well.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // adoptPlaylistForEditing carries the service's current track into the new
                    // playlist and hands it over when the service's playlist matches; the push
                    // below also covers the case where the service had none.
                    adoptPlaylistForEditing(mPlaylist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The save hands this playlist, with the preference modes just copied in, back
                    // to the manager for writing.
                    savePlaylist();

                    // NOTE: Push the new playlist to the audio service
                    if (mayAdoptPlaylist) {
                        // startPosition is reset to 0 after each handover.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    // Runs the full refresh so the seek bar and buttons reflect the adopted
                    // playlist; if the service is paused on it, the time label starts blinking.
                    refreshSeekBarAndControls();
                    if (mAudioService != null &&
                        isPlayingCurrentPlaylist() &&
                        mAudioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOTE: The playlist doesn't exist or is too old, so we need to build a new one ...
                expandPlaylist();
            } else if ("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // NOTE: Determine if we should use the new playlist in the audioService ...
                boolean mayAdoptPlaylist = !(mAudioService == null ||
                        mAudioService.getPlaylist() != null &&
                                !mAudioService.getPlaylist().matches(mPlaylist));

                // Same adoption as for LOADED, but the result is not saved here and the seek bar
                // is not refreshed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio520152_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    adoptPlaylistForEditing(mPlaylist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // NOTE: Push the new playlist to the audio service
                    if (mayAdoptPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }
                // Progress is hidden whether or not a playlist arrived, so a finished expansion
                // never leaves the indicator running.
                hideRefreshItem();
            } else if ("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; an unknown name makes valueOf
                // throw. Only ERROR_EXPANDING hides the refresh progress.
                String statusText = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshItem();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player events into the controls, but only while the service's playlist matches this
     * screen's, so playback started elsewhere does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // NOTE: Only handle the broadcast if it relates to the currently-playing playlist ...
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.STATE");
                intent.getIntExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name; a missing or unknown one makes
                // valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                // Preparing shows the pause button and zeroes progress and time before the track
                // starts, and takes the title from the service.
                if (state == AudioService.PlayerState.Preparing) {
                    if (mAudioService != null)
                        setTrackTitle(mAudioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (mSeekBar != null)
                        mSeekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlayerState.Playing) {
                    refreshSeekBarAndControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                } else if (state == AudioService.PlayerState.Paused) {
                    updatePlayPauseButtons(false);
                    startBlinking();
                } else if (state == AudioService.PlayerState.Stopped) {
                    // On Stopped the title is blanked unless it already shows the no_track text,
                    // which is kept as it is.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                }

                // The list is redrawn after every state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The same position value drives both the bar and the formatted time; updates
                    // arriving after onStop are dropped because mSeekBar is then null.
                    int position = intent.getIntExtra("com.soldeno.sabyan.gambus.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked when the service
                // is stopped and the title is not already no_track; for example, a stopped player
                // sending a track name leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (mAudioService != null && mAudioService.getState() == AudioService.PlayerState.Stopped &&
                            mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.soldeno.sabyan.gambus.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    // NOTE: Blinks the current time while playback is paused
    private BlinkTimer mProgressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates visibility on each tick, starting with hidden; nothing happens until
            // setCurrentTimeText has looked up the time label.
            if (mCurrentTimeText != null) {
                mCurrentTimeText.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * On connection the service reference is taken from the binder, the seek bar is refreshed, and
     * the service's playlist is reconciled with the screen's before any pending auto-play runs.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The checks below allow reference.get() to return null.
            mAudioService = (AudioService) binder.reference.get();
            mServiceBound = true;

            // NOTE: Connect seek bar to Player service
            refreshSeekBarAndControls();

            // NOTE: Update UI to show current state and track progress
            if (mAudioService != null && isPlayingCurrentPlaylist() && mAudioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // NOTE: Check for inconsistency in playlists ...
            if (mPlaylist != null && mAudioService != null) {
                // An empty service playlist receives this screen's playlist. A matching one
                // replaces mPlaylist, so the screen shares the service's instance and its current
                // track, and the adapter is pointed at it. A different, non-empty playlist is left
                // in the service untouched.
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // NOTE: The Player service does not have a valid playlist
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                } else if (mPlaylist.matches(playlist)) {
                    mPlaylist = playlist;
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);

                    // NOTE: Update RecyclerView as the playlist may have changed
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // NOTE: Handle auto-play from notification, or otherwise
                if (mAutoPlayTrackIndex >= 0) {
                    // An index from the launching intent takes precedence over the plain auto-play
                    // flag; both are cleared so a later reconnect does not start playback again.
                    playTrack(mAutoPlayTrackIndex);
                    mAutoPlayTrackIndex = -1;
                    mAutoPlayOnConnect = false;
                } else if (mAutoPlayOnConnect) {
                    playTrack(0);
                    mAutoPlayOnConnect = false;
                }
            }

            // Indicators are refreshed even without a playlist, since the modes come from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; mBindingInProgress and mAudioService stay, so onStop still
        // unbinds and the old reference stays in use until a new connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference is dereferenced at once, so a null from reference.get() would
            // throw here.
            mAudioCacheService = (AudioCacheService) binder.reference.get();
            mCacheBound = true;
            // audio_cache.dat is selected first and Audio520152_cache.dat is merged after it; the
            // sync task starts only after both calls.
            mAudioCacheService.selectFile("audio_cache.dat");

            mAudioCacheService.mergeCache("Audio520152_cache.dat");
            // The task's activity field must be set before execute, because doInBackground reads
            // the playlist and both services through it.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio520152.this;
            mCacheSyncTask.execute();
        }

        // Only the flag is dropped here; mAudioCacheService keeps its reference until onStop
        // clears it.
        @Override public void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            mCacheLoader = null;
        }
    };

    /**
     * Created on the thread that constructs the activity; the lookup callbacks post through it so
     * dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates bar and time once a second while the service plays, reposting itself on the seek
     * bar; the chain ends when playback stops, the service is gone, or onStop has nulled mSeekBar.
     * refreshSeekBarAndControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService == null) return;
            if (mSeekBar == null) {
                return;
            }
            // A position of -1 means none is known; the time label then shows "0:00".
            int current = mAudioService.getPosition();
            if (current != -1) {
                mSeekBar.setProgress(current);
                setCurrentTimeText(TimeFormatter.format(current));
            } else {
                mSeekBar.setProgress(current);
                setCurrentTimeText("0:00");
            }
            if (mAudioService.isPlaying()) {
                mSeekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // NOTE: Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers, and onStart always runs after
        // onCreate.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio520152_activity_title);

        // NOTE: Initialise the music control widgets ...
        ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // the id from its own layout, and a null result hides the stub.
        if (controlPanel != null) {
            controlPanel.setLayoutResource(R.layout.music_controls);
            controlPanel.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlPanel.inflate();
            if (inflatedView == null)
                controlPanel.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // The layout must contain R.id.recycler, since setHasFixedSize is called on it directly.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Resolved only while still -1, so it is looked up once per instance.
        if (appNameRes == -1)
            appNameRes = ColorUtils.getAppNameResId(this);

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // The key strings here must stay identical to those written in onSaveInstanceState,
            // including "LastBad7Html".
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = restoringTrackInfo;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was running when the screen was recreated, so
            // the restore counts as restoring track info.
            mPendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingTrackInfoItem != null) restoringTrackInfo = true;

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
                setTrackTitle(mStatusText);
            // The refresh flags are restored so onCreateOptionsMenu can replay a pending refresh
            // into the new menu.
            mRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables the index-based auto-play.
            mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayOnConnect = false;

        // When the manager is busy loading or expanding, no new load starts here; the broadcast
        // that ends that work delivers the playlist instead.
        if (!Audio520152_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio520152_track_types, R.array.Audio520152_track_files);
            if (mPlaylistExpandable) {
                // An expandable playlist always gets the refresh menu item, and its load is
                // asynchronous, answered through PlaylistManagerReceiver.
                mNeedsRefresh = true;

                // NOTE: Load current playlist without an age limit if track info is showing or was restored
                loadPlaylist(!mShowingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // and shown at once, with no manager involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist and as the asset folder fallback in
                // the track-info lookup; the three must stay identical.
                builder.playlistId = "Audio520152/playlist_959503_245788_520152";

                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio520152_track_files,
                                                     R.array.Audio520152_track_titles,
                                                     R.array.Audio520152_track_descriptions,
                                                     R.array.Audio520152_track_types);
                // The modes come from preferences, so a rebuilt playlist keeps the user's shuffle
                // and repeat choice.
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistManagerClass = getClass().getName();
                mPlaylist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // Without saved state the flags are recomputed from the resource arrays; with it they
            // were already restored above.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio520152_track_types, R.array.Audio520152_track_files); // NOTE: Check if the playlist model has expandable tracks
                mPlaylistExpandable = isExpandable;
                mNeedsRefresh = isExpandable;
            }
            // While an expansion runs, showRefreshItem records a pending refresh if the menu is
            // not created yet.
            if (Audio520152_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call for ads that load late.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints start from the toolbar theme; onToolbarSwatchReady may replace them later with
        // swatch colours.
        applyToolbarColors(-1);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.soldeno.sabyan.gambus.AudioActivity", MODE_PRIVATE); }

    /**
     * With preferences present the stored name, or OFF by default, is always used, and an unknown
     * stored name makes valueOf throw. The fallbacks to the playlist, then the service, then OFF
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
            if (mPlaylist != null)
                mode = mPlaylist.repeatMode;
            else if (mAudioService != null)
                mode = mAudioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default and the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
            if (mPlaylist != null)
                mode = mPlaylist.shuffleMode;
            else if (mAudioService != null)
                mode = mAudioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Asks the manager to read Audio520152_playlist.json, rejecting a file older than
     * maxAgeMillis; for example DAY_IN_MILLIS is 86,400,000 ms. The answer comes back
     * asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.action.LOAD", null, this,
                Audio520152_PlaylistManager.class);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", "Audio520152_playlist.json");
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A playlist carrying only id, origin, modes and manager class name is placed in the manager's
     * static slot before the service starts, and the manager receives the resource ids of the four
     * track arrays to expand from. SAVE_AFTER_EXPANDING asks it to write the result to the same
     * file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio520152_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio520152/playlist_959503_245788_520152";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistManagerClass = getClass().getName();
        Audio520152_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520152_track_files);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520152_track_titles);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520152_track_descriptions);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520152_track_types);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", "Audio520152_playlist.json");
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    // NOTE: Hands the given playlist to the audio service, keeping its current track where possible
    private void adoptPlaylistForEditing(Playlist playlist) {
        // Nothing happens without a service or a playlist; with a service holding no playlist, the
        // new one is handed over directly.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers set mPlaylist to the new playlist first, so this compares the service's
                // playlist with the one being adopted.
                if (!servicePlaylist.isSameInstance(mPlaylist)) {
                    // A service playing some other playlist is left untouched, and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; for example, index 3 whose item no longer equals the
                    // current item triggers a search of the new playlist, by item first and then
                    // by uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // When no valid index was found, such as -1 after both searches fail, the new
                    // playlist keeps the current index it already had.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the adopted
                // one reports the same state.
                playlist.playerState = mAudioService.getState();
            }
            // startPosition is reset to 0 after each handover.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Pause is shown only while playing and the service holds this playlist; otherwise play is
     * shown. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPlay = (!playing || !isPlayingCurrentPlaylist());
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null) {
            if (showingPlay)
                mPlayButton.setVisibility(View.VISIBLE);
            else
                mPlayButton.setVisibility(View.GONE);
        }
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null) {
            if (showingPlay)
                mPauseButton.setVisibility(View.GONE);
            else
                mPauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SHUFFLE keeps the current drawable and only switches to the primary tint; every other
        // mode restores the shuffle icon with the secondary tint.
        if (shuffle != null)
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, updates the indicator,
     * persists the mode, and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = playlistMode;

            // Switching to SHUFFLE reorders the playlist at once; switching back to SEQUENTIAL
            // does not reorder it here.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                mPlaylist.shuffle();
        }

        Playlist playlist = (mAudioService != null) ? mAudioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point at the same playlist, it was shuffled just above and
                // hasSameOrder prevents a second shuffle; a separate copy in a different order is
                // shuffled on its own.
                if (mPlaylist == null || !playlist.hasSameOrder(mPlaylist))
                    playlist.shuffle();
            }
        }

        // NOTE: Refresh the shuffle indicator
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Unlike shuffle, repeat is pushed through the service's setRepeatMode rather than by editing
     * the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // NOTE: Notify the AudioService
        if (mAudioService != null)
            mAudioService.setRepeatMode(repeatMode);

        if (mPlaylist != null)
            mPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass null to skip the toast.
        if (message == null || message.length() <= 0) return;
        if (mToast == null) mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (mToast != null) {
            mToast.setText(message);
            mToast.show();
        }
    }

    // NOTE: User interface code

    private void updatePlaylistAdapter() {
        // The adapter is created once and afterwards only given the new playlist, so row state
        // survives playlist swaps.
        if (mRecyclerView == null) return;
        if (mRecyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    mPlaylist, R.layout.audio_list_row_audio520152);
            mRecyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        // The position comes from the "listIndex" entry written by savePlaybackState, or row 0 if
        // none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null)
                mLayoutManager.scrollToPosition(listIndex);
        }

        // Auto-play runs only when both the playlist and the service exist; otherwise the request
        // waits for onServiceConnected.
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a service paused on this playlist is not restarted, yet the index is
                // consumed either way.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(mAutoPlayTrackIndex);
                }
                mAutoPlayTrackIndex = -1;
            } else {
                // Without an index or the auto-play flag the method returns here and leaves the
                // flag untouched.
                if (!mAutoPlayOnConnect) return;

                boolean isCurrentPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            mAutoPlayOnConnect = false;
        }
    }

    @Override public void onItemClick(int trackIndex) {
        // Negative indexes, such as -1 for no position, are ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the screen's playlist, hands that playlist to the service, and sends a
     * play intent carrying the index; nothing is sent without a service or without an item at that
     * index.
     */
    private void playTrack(int newTrackIndex) {
        // NOTE: "Select" it to set the current selection
        if (mPlaylist != null) mPlaylist.setCurrentIndex(newTrackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        // The item comes from the adapter, so an index beyond its rows leaves track null and stops
        // the method.
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(newTrackIndex) : null;

        if (track != null) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;
                mAudioService.setAutoPlay(false);

                Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", newTrackIndex);
                startService(playIntent);

                // Dropping the cached title view lets the check in refreshSeekBarAndControls
                // replace the title with the service's now-playing text.
                mTrackTitleView = null;

                // An unbound service is bound again with the same play intent; a bound one gets
                // its controls refreshed right away.
                if (!mServiceBound) {
                    mBindingInProgress = true;
                    bindService(playIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBarAndControls();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the playlist matches the service's; most
     * UI updates and all receiver work depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist());
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index; an item without a title object shows the
        // generic header and no info entry.
        if (mPlaylist != null && mPlaylist.isValidIndex(trackIndex)) {
            // NOTE: Set the header and identify the ID for the Context Menu
            AudioItem track = mPlaylist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The info entry is offered only when the track object exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // NOTE: Populate the Context Menu dynamically
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            // The ringtone entry above also needs isPhoneDevice; the notification, alarm and share
            // entries depend only on their flags.
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);

            // Cache and playback entries come from PlaylistAdapter.addTrackEntries; the last
            // argument is true only for the service's current track within this screen's playlist.
            if (track != null)
                PlaylistAdapter.addTrackEntries(menu, trackIndex, track, mAudioCacheService, mAudioService,
                        isPlayingCurrentPlaylist() && mPlaylist.isCurrentIndex(trackIndex));
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop and playTrack drop cached views. With
     * the service playing this playlist it syncs range, position, times, title and buttons;
     * otherwise it resets everything to an idle state.
     */
    private void refreshSeekBarAndControls() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar == null) return;

        if (mAudioService != null && isPlayingCurrentPlaylist()) {
            mSeekBar.setEnabled(true);
            // An unprepared track only zeroes the bar; duration and position are read only once
            // the service reports it prepared.
            if (mAudioService.isPrepared()) {
                int total = mAudioService.getDuration();
                mSeekBar.setMax(total);

                // The service's text replaces the title only when no title view is cached, no text
                // is recorded, or the no_track text is shown, so an error message set earlier
                // stays.
                if (mTrackTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
                    setTrackTitle(mAudioService.getNowPlayingText());

                int current = mAudioService.getPosition();
                String currentDurationText;
                if (current != -1) {
                    mSeekBar.setProgress(current);
                    currentDurationText = TimeFormatter.format(current);
                } else {
                    mSeekBar.setProgress(0);
                    currentDurationText = "0:00";
                }
                setCurrentTimeText(currentDurationText);

                String totalDurationText;
                int duration = mAudioService.getDuration();
                totalDurationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalDurationText);

                // Starts the one-second progress chain only while audio is playing.
                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(progressUpdater, 1000);
                }
            } else
                mSeekBar.setProgress(0);

            // A new listener replaces the previous one on each refresh.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags always update the time label, but seek the service only while it
                    // plays this screen's playlist.
                    if (fromUser && mAudioService != null) {
                        if (isPlayingCurrentPlaylist())
                            mAudioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(mAudioService.isPlaying());
        } else {
            // In the idle state the bar is disabled, both times read "0:00", the title shows
            // no_track, blinking stops and the list is redrawn.
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Zeroes bar and time without touching the total or the buttons; used when the player reports
     * Stopped.
     */
    private void resetProgress() {
        if (mSeekBar == null)
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
            mSeekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * BlinkTimer runs mProgressBlinker's runnable, which alternates the time label's visibility.
     */
    private void startBlinking() {
        if (mProgressBlinker != null)
            mProgressBlinker.start();
    }

    private void stopBlinking() {
        if (mProgressBlinker != null) {
            // The label is forced visible after stopping, so stopping during the hidden phase does
            // not leave the time hidden; before the label is first looked up, this method does
            // nothing.
            if (mCurrentTimeText != null) {
                mProgressBlinker.stop();
                mCurrentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520152.PlaylistManager.action.SAVE", null, this, Audio520152_PlaylistManager.class);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", "Audio520152_playlist.json");

        Audio520152_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * The refresh item is kept only when mNeedsRefresh is set. A refresh requested before the menu
     * existed is replayed here through showRefreshItem.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its share icon, or removed when sharing
        // is disabled.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Without mNeedsRefresh the refresh item is removed and the field cleared, so
        // showRefreshItem only records a pending request.
        if (mNeedsRefresh) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mRefreshPending)
                showRefreshItem();
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void setTrackTitle(String title) {
        // NOTE: Update the track title view
        mStatusText = title;
        // The view is looked up lazily and cached; before layout, or after onStop cleared it, only
        // mStatusText changes.
        if (mTrackTitleView == null)
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        if (mTrackTitleView != null)
            mTrackTitleView.setText(title);
    }

    /**
     * Looked up once and cached, since the blinker and progress updates touch this label every
     * second.
     */
    private void setCurrentTimeText(String timeText) {
        if (mCurrentTimeText == null)
            mCurrentTimeText = (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeText != null)
            mCurrentTimeText.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (mTotalTimeText == null)
            mTotalTimeText = (TextView) findViewById(R.id.time_total);
        if (mTotalTimeText != null)
            mTotalTimeText.setText(timeText);
    }

    /**
     * Without the menu item, the request is remembered in mRefreshPending and replayed from
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mRefreshPending = false;
        } else
            mRefreshPending = true;
    }

    /**
     * Runs when a load or expansion ends or fails, and from onStop. It always clears
     * mRefreshPending.
     */
    private void hideRefreshItem() {
        if (mRefreshMenuItem != null)
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        mRefreshPending = false;
    }

    // NOTE: Activity life-cycle and events

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items are recomputed from preferences each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int id = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the "off" item for OFF and any unlisted mode.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;

        switch (itemId) {
            case R.id.refresh: {
                // The list position is stored before the expansion so updatePlaylistAdapter can
                // scroll back to it when the rebuilt playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Sends the service its stop action; nothing happens without a service.
            case R.id.stop: {
                if (mAudioService != null)
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                result = true;
                break;
            }
            // The shuffle items always go on to the base handler as well; the repeat items do so
            // only when no playlist exists, and then the mode is not changed.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else
                    result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else
                    result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else
                    result = super.onOptionsItemSelected(item);
                break;
            }
            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share: {
                // For example, with a prepared service playing "X" whose item shares its link u,
                // the text is listening_to filled with "X", then a space and u. An unprepared
                // service falls back to the selected playlist item, and an empty result uses the
                // app name.
                String nowPlayingText = "";
                if (mAudioService != null && mAudioService.isPrepared()) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareLink()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                    nowPlayingText = buildNowPlayingText(mPlaylist.getCurrentItem());
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; play, pause and stop need a bound service and do
        // nothing without one.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    // The playlist's current index is sent as is, or 0 when there is no playlist.
                    int trackIndex = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (mAudioService != null) {
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the screen playlist's selection moves and the list is redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());
                    startService(prevIntent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(nextIntent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type but PHONE_TYPE_NONE
     * does.
     */
    private boolean isPhoneDevice() {
        boolean isPhoneDevice = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            isPhoneDevice = true;
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            isPhoneDevice = true;
        return isPhoneDevice;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateTrackContextMenu; -1 goes straight to
        // the base handler.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int soundType;

            switch (item.getGroupId()) {
                // Sound entries first need permission to write system settings; without it
                // requestWriteSettingsPermission stores the request and onActivityResult resumes
                // it.
                case 1:
                    if (!ringtoneEnabled) return true;
                    if (canWriteSettings()) {
                        soundType = 1; // NOTE: RingtoneManager.TYPE_RINGTONE
                        setRingtoneWithPermission(soundType, trackIndex);
                    } else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;

                case 2:
                    if (!notificationEnabled) return true;
                    if (canWriteSettings()) {
                        soundType = 2; // NOTE: RingtoneManager.TYPE_NOTIFICATION
                        setRingtoneWithPermission(soundType, trackIndex);
                    } else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;

                case 3:
                    if (!alarmEnabled) return true;
                    if (canWriteSettings()) {
                        // The alarm entry passes type 3 here; setRingtoneWithPermission maps it to
                        // 4 before setSoundForItem.
                        soundType = 3;
                        setRingtoneWithPermission(soundType, trackIndex);
                    } else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;

                // Shares the selected item's text from buildNowPlayingText, falling back to the
                // app name; errors show a toast, and true is returned in every case.
                case 4: {
                    if (!shareEnabled) return true;
                    Intent intent = null;

                    // NOTE: Get the selected playlist item for sharing
                    if (mPlaylist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem sharedItem = mPlaylist.getItem(trackIndex);
                        if (sharedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String sharedText;
                            sharedText = buildNowPlayingText(sharedItem);
                            if (sharedText.length() == 0)
                                sharedText = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    return true;
                }
                case 6: {
                    if (mPlaylist != null) {
                        AudioItem infoItem = mPlaylist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // Storing the item and showing dialog 3 starts the lookup:
                            // onPrepareDialog reads mPendingTrackInfoItem and launches the
                            // matching task.
                            mPendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // NOTE: Cache menu handling
                case 11:
                    // Download-then-play, offered only for remote tracks that are not live
                    // streams. The play intent is wrapped in a PendingIntent that is fired when
                    // the download ends.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator stop Android from returning an
                            // earlier PendingIntent with the same code and an equal intent in
                            // place of this one.
                            int intentId = IdGenerator.next();
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.soldeno.sabyan.gambus.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
                            if (mPlaylist != null)
                                playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_ID", mPlaylist.id);
                            playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_MANAGER_PREFIX", Audio520152_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TITLE", title);

                            // The load intent lets whoever fires the play intent reload
                            // Audio520152_playlist.json first.
                            Intent loadIntent = Audio520152_PlaylistManager.createLoadIntent(this, "Audio520152_playlist.json");
                            playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playerIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (playerIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent.
                                if (mAudioCacheService != null) {
                                    // NOTE: Queue download with autoPlay enabled
                                    mAudioCacheService.requestDownload(audioItem.uri, false, true, playerIntent);
                                } else {
                                    // NOTE: Cache service not bound, so ask it through an intent
                                    Intent cacheIntent = new Intent("com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(cacheIntent);
                                }
                                // break, not return, so the analytics calls after the switch also
                                // run.
                                break;
                            }

                            // Reached only when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Plain download with no auto-play, for remote tracks that are not live streams;
                // bound or not, the request reaches the cache service.
                case 12:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            Intent cacheIntent = new Intent("com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Groups 14 and 15 both start the track and fall through to the analytics calls.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause and stop act only on the service's current track within this screen's
                // playlist; any other track is silently ignored.
                case 16:
                    if (mAudioService != null && mPlaylist != null &&
                        mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;
                case 17:
                    if (mAudioService != null && mPlaylist != null &&
                        mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;
                // On the current track, restart seeks to 0 and also clears the stored progress
                // when the cache is bound; on any other track only the stored progress is cleared,
                // and that needs the cache service.
                case 18:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean handled = false;
                        if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setItemProgress(mPlaylist.getItemKey(trackIndex), 0);
                            }
                            handled = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setItemProgress(mPlaylist.getItemKey(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service, or else as a DELETE
                            // intent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteFile(audioItem.uri);
                                return true;
                            }

                            Intent cacheIntent = new Intent("com.soldeno.sabyan.gambus.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
                // Unknown groups, including those of a base-class menu, go to the base handler.
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only through break, from groups 11, 14 and 15.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running; onCreate treats its presence
        // as restoring track info.
        if (mPendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", mPendingTrackInfoItem);
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // NOTE: Save position of scrollview
        if (mShowingTrackInfo && mTrackInfoView != null) {
            // The scroll offset is captured only while dialog 2 is showing; otherwise no value is
            // written and onCreate restores 0.
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        // Each key here must match the one read in onCreate; mRefreshPending is stored as
        // "StartProgressWhenActionReady".
        outState.putBoolean("StartProgressWhenActionReady", mRefreshPending);
        outState.putBoolean("NeedRefreshAction", mNeedsRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        outState.putString("StatusText", mStatusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();

        // The list position is stored on every pause, so it survives leaving the screen as well as
        // recreation.
        savePlaybackState();
        mRetainingConfig = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The first fully visible row is stored, or row 0 when none is (NO_POSITION). Only
     * "listIndex" is read back, in updatePlaylistAdapter.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            int visibleTop = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleTop == RecyclerView.NO_POSITION) visibleTop = 0;

            // NOTE: Save the list position and the playlist state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleTop);
                    // The player state and current index are written only when a playlist exists,
                    // next to the list position.
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Write-settings permission exists only from API 23 (M); earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void setRingtoneWithPermission(int soundType, int trackIndex) {
        // The pending pair is stored before any request so the permission callbacks know which
        // track and type to finish.
        mPendingPermissionType = soundType;
        mPendingPermissionTrack = trackIndex;

        // Without storage permission, a rationale dialog or a direct request follows, using the
        // sound type 1, 2 or 3 as the request code, and onRequestPermissionsResult completes it.
        // With permission, the type is mapped to 1, 2 or 4 and applied at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // NOTE: Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // default falls into the negative branch, so any button other than OK
                            // drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingPermissionType = -1;
                                mPendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission. The result will be received in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio520152.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingPermissionType);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        mPendingPermissionType = -1;
                        mPendingPermissionTrack = -1;
                    }
                });
            } else
                // NOTE: No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        } else {
            switch (soundType) {
                case 1:
                    setSoundForItem(trackIndex, 1); // ringtone
                    break;

                case 2:
                    setSoundForItem(trackIndex, 2); // notification
                    break;

                case 3:
                    setSoundForItem(trackIndex, 4); // alarm
                    break;

                default:
                    break;
            }

            mPendingPermissionType = -1;
            mPendingPermissionTrack = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone device for ringtones (type 1). Only then does SetRingtoneService receive the
     * item, the playlist folder and the type.
     */
    private void setSoundForItem(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState(); if (state == null || !Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio520152.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist != null) {
            AudioItem item = (mPlaylist.isValidIndex(trackIndex)) ? mPlaylist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio520152.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Audio520152.this, SetRingtoneService.class);
                intent.putExtra("com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                intent.putExtra("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else
                Toast.makeText(Audio520152.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio520152.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Every caller in this class passes 1, 2 or 4; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case 1: // NOTE: RingtoneManager.TYPE_RINGTONE
                resourceId = R.string.ringtone;
                break;

            case 2: // NOTE: RingtoneManager.TYPE_NOTIFICATION
                resourceId = R.string.notification_sound;
                break;

            case 4: // NOTE: RingtoneManager.TYPE_ALARM
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the mTrackInfo fields; each optional section, made of heading,
        // rule and text, is shown only when its value is non-empty and hidden otherwise.
        if (dialogId == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                // An empty or missing title shows track_has_no_title.
                TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // The stream status block is non-empty only for live streams whose stats were
                // loaded.
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(mTrackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier would clamp to the old content height.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the lookup for the pending item: live streams fetch their status
            // page, assets read tags from the packaged file, and any other item reads tags from
            // its uri.
            final AudioItem item = mPendingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only when its url differs from the last one that
                // failed; a known bad url shows the title and description with empty stats
                // straight away.
                if (item.type.isLiveStream()) {
                    // NOTE: Live streams get their info from the stream's status page
                    if (hasNewTrackInfoHtml(item.uri)) {
                        mPendingTrackInfoItem = item;
                        RemoteInfoTask statsTask = new RemoteInfoTask(new MediaInfoLoader.MediaCallback() {
                            @Override
                            public void onLoaded(StreamStats stats) {
                                showStreamTrackInfo(item, stats);
                            }
                            // A status page without stats (-1) or with a bad line (-3) gives the
                            // url, which is kept so the next lookup shows empty stats at once.
                            @Override public void onError(String message, int code) {
                                // Only the no-stats and bad-line codes record the url; other
                                // errors record nothing.
                                if (code == RemoteInfoTask.ERROR_NO_STATS || code == RemoteInfoTask.ERROR_BAD_LINE) mLastBadHtml = message;
                            }
                        });
                        // Kept in mTrackInfoTask so cancelling the progress dialog or destroying
                        // the screen can cancel the fetch.
                        mTrackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamTrackInfo(item, StreamStats.empty());
                    return;
                }

                mPendingTrackInfoItem = item;
                // One callback serves both the asset and the file lookups; it clears the lookup
                // state, then posts the dialog switch through the handler.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Tags that cannot be read (no info) leave title, artist, album and year empty.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null, year = info != null ? info.year : null;
                        // The task and item are cleared before posting, so onDestroy and the
                        // cancel listener no longer see a finished lookup.
                        mTrackInfoTask = null;
                        mPendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty tag title falls back to the playlist title; the
                                    // stream status text is cleared and the description always
                                    // comes from the item.
                                    mTrackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    mTrackInfoArtist = artist;
                                    mTrackInfoAlbum = album;
                                    mTrackInfoYear = year;
                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = item.description;
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened as file descriptors because the lookup task works on an
                // AssetFileDescriptor.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    mTrackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // A screen recreated during a lookup may not have its playlist back
                        // yet; the folder is then the id expandPlaylist gives it.
                        String folder = mPlaylist != null ? mPlaylist.folder
                                : "Audio520152/playlist_959503_245788_520152";
                        // For example, folder "a/b" and file "t.mp3" give "a/b/t.mp3"; a null or
                        // empty folder leaves the file name alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // title and description and no tags.
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        mPendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillStreamTrackInfo(item, null);
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by FileInfoTask straight
                // from their uri.
                FileInfoTask metadataTask = new FileInfoTask(metadataListener);
                mTrackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds the track-info alert (2) and the indeterminate progress dialog (3); any other id goes
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view replaces mTrackInfoView each time this dialog is built, so
                // onPrepareDialog always fills the view that is showing.
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear mShowingTrackInfo, so the scroll offset is
                            // no longer saved and a reload is age-limited again.
                            @Override public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog; if no task is
                // recorded, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types used as codes in setRingtoneWithPermission;
        // 3 maps to the alarm type 4. Only a grant of the first result applies the sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(mPendingPermissionTrack, 1); // NOTE: RingtoneManager.TYPE_RINGTONE
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(mPendingPermissionTrack, 2); // NOTE: RingtoneManager.TYPE_NOTIFICATION
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(mPendingPermissionTrack, 4); // NOTE: RingtoneManager.TYPE_ALARM
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is dropped after every result, granted or not, including codes
        // handled by the base class.
        mPendingPermissionType = -1;
        mPendingPermissionTrack = -1;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used in requestWriteSettingsPermission for the system
        // write-settings screen.
        if (requestCode == 50) {
            // This comes from the write settings screen; check if it was granted.
            if (canWriteSettings()) {
                // After a grant the stored request restarts through setRingtoneWithPermission,
                // which goes on to check storage permission.
                if (mPendingPermissionType != -1 && mPendingPermissionTrack != -1)
                    setRingtoneWithPermission(mPendingPermissionType, mPendingPermissionTrack);
            } else {
                // We're still not allowed to write. Clear the pending info.
                mPendingPermissionType = -1;
                mPendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then asks the user to grant it; OK opens the system
     * write-settings screen and any other choice drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        mPendingPermissionType = ringtoneType;
        mPendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        mPendingPermissionType = -1;
                        mPendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // We need to go to the settings screen so the user can grant this permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.soldeno.sabyan.gambus"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                mPendingPermissionType = -1;
                mPendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Formats the track as its title with any artist, album and year in parentheses, adds the uri
     * when the item shares its link, and wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            // With no title the uri is used instead; with neither, or a null item, an empty name
            // goes into listening_to.
            if (title != null && title.length() > 0) {
                String itemArtist, itemAlbum, itemYear;
                itemArtist = item.artist;
                itemAlbum = item.album;
                itemYear = item.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                // For example, title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B"
                // alone gives "T (B)"; no details leaves "T".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += itemArtist;
                        if (hasAlbum) {
                            title += ", ";
                            title += itemAlbum;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            title += itemAlbum;
                            if (hasYear) {
                                title += ", ";
                                title += itemYear;
                            }
                        } else if (hasYear)
                            title += itemYear;
                    }
                    title += ")";
                }
                // A shared link follows the text after one space, such as "T (A) " then the uri.
                itemTitle = (item.shouldShareLink()) ? ((title.length() > 0 ? title + " " : title) + item.uri) : title;
            } else if ((item.uri != null) && (item.uri.length() > 0))
                itemTitle = item.uri;
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Fills the dialog fields for a live stream; tag fields are emptied because streams carry only
     * stats.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastText;
        // Null, or the object returned by StreamStats.empty(), gives the item title alone and no
        // status text.
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A known song puts it two line separators below the station title; an empty song
            // title leaves the station title alone.
            mTrackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // Five lines: online or offline status (online when status is not 0), current and
            // unique listeners, peak, maximum and bitrate, each from its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            stats.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            mTrackInfoTitle = item.title;
            shoutcastText = "";
        }
        mTrackInfoShoutcast = shoutcastText;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    void showStreamTrackInfo(final AudioItem item, final StreamStats stats) {
        // Clears the lookup state at once, then switches from progress dialog 3 to info dialog 2
        // on the handler's thread.
        mTrackInfoTask = null;
        mPendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, stats);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    // The steps of Audio520152_TrackInfoCallback and _ItemInfoDisplay (track info callbacks this
    // screen does not use itself):
    // the lookup is over, so its task and item are dropped;
    void endTrackInfoLookup() { mTrackInfoTask = null; mPendingTrackInfoItem = null; }
    // new info text is shown from its top;
    void resetTrackInfoScroll() { mTrackInfoScrollY = 0; }
    // and the info dialog is built anew, so showDialog(2) shows the new fields in a fresh view.
    void prepareTrackInfo() { removeDialog(2); }

    /**
     * True when the url is non-null and differs from the last failing page; a null url counts as
     * not new, so empty stats are shown.
     */
    private boolean hasNewTrackInfoHtml(String url) {
        return url != null && !url.equals(mLastBadHtml);
    }

    /**
     * Needs the bound cache service and a non-empty name, and then checks that the file exists at
     * the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries for the screen's playlist on AsyncTask's worker thread, then
     * redraws the list on the main thread when any entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio520152 activity;

        @Override protected void onCancelled() {}

        @Override protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // The Boolean result is unboxed here, and doInBackground always returns a non-null
            // value.
            if (!isCancelled() && cacheUpdated && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected Object doInBackground(Object[] array) {
            Playlist playlist = activity.mPlaylist;
            boolean cacheUpdated = false;

            // Nothing is checked without a playlist and a bound cache; with the player bound,
            // playing states are reconciled too, otherwise only the downloaded and persistent
            // flags.
            if (playlist != null && activity.mAudioCacheService != null) {
                // isWifiConnected decides whether downloaded files stay persistent;
                // isNetworkAvailable decides whether queued downloads start.
                boolean onWifi = ConnectivityUtils.isWifiConnected();
                boolean onMobile = ConnectivityUtils.isNetworkAvailable();
                if (activity.mAudioService != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.mAudioService.getCurrentItem()
                                                                : AudioItem.empty(); // NOTE: Placeholder so that no item in the playlist matches
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Outside the current playlist, the empty item matches no entry, so no
                            // entry counts as the current track.
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                // A persistent entry stays so only on wifi with its file present;
                                // otherwise it is made non-persistent. A downloaded entry that is
                                // not persistent becomes persistent under the same test, or is
                                // reset to NONE; for example, a downloaded entry off wifi becomes
                                // NONE.
                                if (cacheItem.persistent) {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setItemPersistent(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setItemPersistent(uri, true);
                                    } else
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    cacheUpdated = true;
                                }

                                // fileState is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState fileState = cacheItem.state;
                                // With a network, queued remote tracks that are not live streams
                                // are downloaded.
                                if (onMobile && fileState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((fileState == CacheItem.CacheState.PLAYING || fileState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the current one is replaced by STOPPED.
                                    activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; a stopped service leaves its
                            // mark unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming())
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    cacheUpdated = true;
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the persistent and downloaded rules apply; entries
                    // that are neither persistent nor downloaded are skipped.
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.mAudioCacheService.setItemPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.mAudioCacheService.setItemPersistent(uri, true);
                                    else
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // Reached only after one of the flag or status updates above.
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mAudioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return cacheUpdated;
        }
    }
}
