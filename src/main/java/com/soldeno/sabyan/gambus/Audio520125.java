/*
 * Shows a list of audio tracks above a control bar, playing them through a bound AudioService and
 * caching downloads through a bound AudioCacheService. onStart binds both services and registers
 * local receivers for player, ringtone and playlist-manager broadcasts, and onStop undoes all of
 * it. The playlist is built directly from resource arrays, or, when expandable, is loaded and
 * expanded by Audio520125_PlaylistManager, whose broadcasts hand it back to be synced into the
 * service. Per-track context menus set system sounds after two permission steps, share a track,
 * show track info, or manage cached downloads. Shuffle and repeat live in shared preferences and
 * are copied onto both playlists.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

/**
 * Acts as its own click listener for the control bar and as the playlist adapter's item-click and
 * context-menu listener. Row taps arrive in onItemClick, long presses in onCreateTrackContextMenu,
 * and the chosen menu entries come back through onContextItemSelected.
 */
public class Audio520125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs. showDialog with one of them runs onCreateDialog once and
     * onPrepareDialog on every show. DIALOG_CHECKING_TRACK_INFO is the spinner shown while a
     * lookup runs, and preparing it is what starts the lookup; DIALOG_SHOW_TRACK_INFO then
     * displays the info fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_CHECKING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Shared by every instance; only isParentReachable uses it, to ask whether the material theme
     * is supported.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Stays -1 until onCreate resolves the app name resource. Both share paths use it for the
     * fallback text when no track can be described.
     */
    int appNameRes = -1;

    /**
     * The three receivers are registered in onStart and unregistered and nulled in onStop. A null
     * field is what tells onStart to register a new one, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained first thing in onCreate, before onStart registers receivers through it. Local
     * broadcasts reach only receivers in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Root of the track info dialog's content, inflated in onCreateDialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads the scroll offset from it while the dialog is
     * open.
     */
    private View infoView;

    /**
     * Last toolbar swatch color, applied as the control bar background by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * primaryColor tints the play, pause, previous and next icons, the title and both time texts,
     * and the shuffle or repeat icon while that mode is on; accentColor tints them while off.
     * applyThemeColors replaces both, but these starting values stay if no toolbar theme resolves
     * and no text color is supplied.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindPending marks
     * a bindService call made in onStart or playTrack. onStart binds only when both are false, and
     * onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Created in onCreate before any service binding; the connection callback and the receivers
     * dereference it without a null check and rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The control views are looked up lazily by the text setters and refreshPlaybackUi; onStop
     * nulls seekBar and titleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Runs on the main thread through seekBar.postDelayed and reposts itself every 1000 ms only
     * while the service reports playing. The loop therefore ends by itself after a pause or stop,
     * and also once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the time text then falls back
                    // to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio520125.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * True when the track resource arrays need expanding by Audio520125_PlaylistManager. It
     * chooses between the manager path and building the playlist directly in onCreate, and it
     * decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Visibility the blink runnable applies next to the current time text; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables the lookup callbacks post to it
     * run on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and updatePlaylistView first finds both a playlist and a service consumes
     * it and resets it to -1, so it is acted on at most once per creation.
     */
    private int autoPlayTrack = -1;
    /**
     * While a permission or settings request is outstanding, pendingRequestCode holds the
     * context-menu group (1 to 3) and pendingPosition holds the list position.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once the playlist and the service
     * are both present; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Started each time the cache service connects and cancelled in onStop; its result only
     * decides whether the list is redrawn.
     */
    private CacheSyncTask cacheTask;

    /**
     * The info fields hold exactly what the track info dialog shows. The lookup callbacks write
     * them, onPrepareDialog reads them, and onSaveInstanceState with onCreate carries them across
     * recreation so an open dialog can be rebuilt with the same content.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace its text instead
     * of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Copy of the last title text, kept even when the title view is missing. It is compared with
     * the no_track string to decide whether a new now-playing text may overwrite the title, and it
     * is saved across recreation.
     */
    private String statusText;

    /**
     * These flags gate the per-track context menu entries and their handlers; shareOptionEnabled
     * gates the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Item whose info lookup is under way. The track info menu entry sets it and preparing the
     * checking dialog reads it; it is parcelled into the saved state so the lookup can restart
     * after recreation.
     */
    AudioItem pendingItem;

    /**
     * progressPending records that the refresh spinner should show although the options menu did
     * not exist yet; needRefresh keeps the refresh item in the menu at all. Both are saved across
     * recreation.
     */
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * Refresh item of the current options menu, or null when needRefresh removed it; its action
     * view is expanded as the progress spinner.
     */
    private MenuItem refreshItem;

    /**
     * Null until the first connection completes, which happens after onStart returns; code paths
     * check it, or call isPlayingThisPlaylist, before using it.
     */
    private AudioService audioService;
    private ServiceRegistration serviceTracker;

    /**
     * Reconciles the activity with the player service each time it binds: the controls first, then
     * the two playlists, then any pending autoplay, then the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service object is read from its reference
            // field.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it shows the service's state against
            // the activity's playlist as it stood when the connection arrived.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                // A paused track of this playlist restarts the blinking time that onStop stopped.
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An idle service with no tracks receives this playlist without playing it:
                // autoplay off and start position 0.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist))
                {
                    // When the service already holds an equivalent playlist, the activity switches
                    // to the service's instance, so both share one current index and state, and
                    // the adapter is pointed at it as well. A playlist that does not match is left
                    // untouched, so the service keeps playing it.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // autoPlayTrack wins over autoPlayPending and is reset here, so updatePlaylistView
                // does not start it a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its reference, and the next playTrack sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * URI of the last live stream whose stats lookup reported an error. isNewBadHtml compares
     * against it, and a repeated request for the same stream opens the dialog with empty stats
     * instead of trying again. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * infoLoader is the running lookup task, cancelled by the checking dialog's cancel listener
     * and in onDestroy. showingTrackInfo is true while the info dialog is open and is cleared by
     * its OK button or by cancelling.
     */
    TrackInfoTask infoLoader;
    boolean showingTrackInfo;
    /**
     * On connect the cache file is selected and merged before CacheSyncTask starts, so the task's
     * hasItem and getItem calls see the cache as it stands after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio520125_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // serviceTracker is nulled together with the flag; cacheService keeps its reference.
            cacheBound = false;
            serviceTracker = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Hands the playlist to the manager through a static setter before starting the SAVE action,
     * so it is in place when the action runs. The file name is the same one loadPlaylist and
     * expandPlaylist use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.SAVE", null,
                Audio520125.this, Audio520125_PlaylistManager.class);

        intent.putExtra(
                "com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME",
                "Audio520125_playlist.json");

        Audio520125_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist, then the
     * service, then OFF are consulted only when no mode came from the preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * One preferences file for shuffle and repeat, separate from getPreferences, which holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(
                "com.soldeno.sabyan.gambus.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE with SEQUENTIAL as default; for example a
     * stored SHUFFLE returns SHUFFLE whatever the playlist or the service hold.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Each key written here is read back under the same name in onCreate, so renaming one on
        // only one side loses that value.
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate treats it like an open dialog.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the info dialog is open; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && infoView != null)
        {
            View v = infoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's own preferences; updatePlaylistView scrolls back to listIndex. Nothing is written
     * before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION: no row is fully visible, for example in an empty list, so the top row is
            // stored.
            if (listPosition == RecyclerView.NO_POSITION)
            {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Takes a sound type, not a menu group: 1 ringtone, 2 notification, 4 alarm. Menu group 3 must
     * already be mapped to 4, and any other value throws.
     */
    private String getSoundTypeName(int which)
    {
        int resId = -1;

        switch (which)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(resId);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button code. Dismissing
     * with back goes to cancelListener instead, so callers clear their pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the menu group in pendingRequestCode and the list position in pendingPosition,
     * then asks the user to allow writing system settings. The positive button opens the system
     * screen with request code 50, which onActivityResult answers; any other outcome clears both
     * values to -1. The pair is not part of the instance state, so it is -1 again if the activity
     * is recreated in the meantime.
     */
    private void requestWriteSettings(final int which, int pos)
    {
        pendingRequestCode = which;
        pendingPosition = pos;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            // Opens the system page for this package. The pending pair stays set
                            // for onActivityResult, which receives request code 50 when the user
                            // returns.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri
                                        .parse("package:com.soldeno.sabyan.gambus"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * which is a sound type (1, 2 or 4). Each guard ends with a toast and no service call: storage
     * not mounted, no playlist, invalid position, live stream, or a ringtone on a device without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int pos, int which)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Storage not available or read only
            String resText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(which));

            Toast.makeText(this, resText, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            // An out-of-range position leaves item null, which gives the could-not-get-item toast.
            if (playlist.isValidIndex(pos))
            {
                item = playlist.getItem(pos);
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String resText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(which));

                    Toast.makeText(this, resText, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone needs a phone; notification and alarm sounds are still set on
                // such devices.
                if (!hasPhoneService())
                {
                    if (which == 1)
                    {
                        // It's a WiFi-only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra(
                        "com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra(
                        "com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_TYPE",
                        which);

                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 this permission is granted at install, so the result is true; from API 23 the
     * system is asked each time.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * which is a menu group (1 to 3). Without storage write permission a request is made with the
     * group as request code, preceded by an explanation dialog when the system says one should be
     * shown, and onRequestPermissionsResult finishes the job. With permission the sound is set at
     * once and the pending pair cleared.
     */
    private void setSoundWithPermission(int which, int pos)
    {
        pendingRequestCode = which;
        pendingPosition = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode still holds the group recorded above, so the
                                // result arrives under the same code as the direct request below.
                                ActivityCompat.requestPermissions(Audio520125.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        }
        else
        {
            // Menu group to sound type: 1 and 2 pass through, 3 becomes 4. Example: choosing alarm
            // on row 5 calls setSoundFromItem(5, 4).
            switch (which)
            {
                case 1:
                    setSoundFromItem(pos, 1);
                    break;
                case 2:
                    setSoundFromItem(pos, 2);
                    break;
                case 3:
                    setSoundFromItem(pos, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The item id is the list position and the group chooses the action, as set by
     * onCreateTrackContextMenu and PlaylistAdapter.addTrackEntries. A disabled sound or share
     * group breaks out of the switch and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // -1 means no row position, so the entry is not one of the per-track ones.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked first. When it is missing,
                    // requestWriteSettings goes through the system page, and onActivityResult
                    // leads back into setSoundWithPermission, which then checks storage
                    // permission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, id);
                    }
                    else
                    {
                        requestWriteSettings(1, id);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, id);
                    }
                    else
                    {
                        requestWriteSettings(2, id);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, id);
                    }
                    else
                    {
                        requestWriteSettings(3, id);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    // Text comes from describeItem for the row's item; with no playlist or no item
                    // a toast is shown and nothing is started.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6:
            {
                // The lookup itself starts when the checking dialog is prepared; pendingItem is
                // how onPrepareDialog learns which item to look up.
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(id);

                    if (itemInfo != null)
                    {
                        itemInfo.type.isLiveStream();

                        pendingItem = itemInfo;
                        showDialog(DIALOG_CHECKING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(id);

                    if (downloadItem != null)
                    {
                        // Only remote, non-live items can be downloaded; other rows are ignored
                        // but the selection still counts as handled.
                        if (downloadItem.isRemote() && !downloadItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code because PendingIntent
                            // matching ignores extras: two play intents differing only in track
                            // index or title would otherwise resolve to one PendingIntent carrying
                            // the first extras.
                            int requestCode = IdGenerator.next();
                            String title = downloadItem.title;
                            // Builds the play request used once the download is done: track index,
                            // player type 0, playlist id and manager prefix, the title when known,
                            // and a PendingIntent for loading the playlist file, all carried
                            // inside the PendingIntent given to the cache service.
                            Intent intent = new Intent("com.soldeno.sabyan.gambus.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX",
                                    id);
                            intent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE",
                                    0);

                            if (playlist != null)
                            {
                                intent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            String prefix = Audio520125_PlaylistManager
                                    .getActionPrefix();

                            intent.putExtra(
                                    "com.soldeno.sabyan.gambus.extra.PLAYLIST_MANAGER_PREFIX",
                                    prefix);

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.soldeno.sabyan.gambus.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent = Audio520125_PlaylistManager
                                    .createLoadIntent(this,
                                            "Audio520125_playlist.json");

                            intent.putExtra(
                                    "com.soldeno.sabyan.gambus.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent playerIntent = PendingIntent
                                    .getService(this, requestCode,
                                            intent,
                                            0);

                            // If no PendingIntent can be made, the download is not requested.
                            if (playerIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is started with autoplay on and the same play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(
                                        downloadItem.uri, false, true,
                                        playerIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.soldeno.sabyan.gambus.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT",
                                        playerIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            }
            case 12:
            {
                // Downloads without autoplay, through the bound service or the DOWNLOAD action
                // with AUTOPLAY false.
                if (playlist != null)
                {
                    final AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null)
                    {
                        if (cacheItem.isRemote() &&
                                !cacheItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(cacheItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI",
                                        cacheItem.uri);
                                intent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback, so before
                // the bind completes nothing happens.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null)
                    {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                return true;
            }
            case 14:
            {
                // Groups 14 and 15 both start the row's track through playTrack.
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 15:
            {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is a no-op that still returns true.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                return true;
            }
            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                return true;
            }
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updatePlaylist = false;
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());

                    // Restart from zero: the current track is sought to 0, and the cache's saved
                    // progress for the row is reset. The list is redrawn when either happened.
                    if (isPlaying && playlist.isCurrentIndex(id))
                    {
                        updatePlaylist = true;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }

                    if (cacheService != null)
                    {
                        // The progress record is keyed by getItemKey, while the download entries
                        // address the cache by the item's uri.
                        cacheService.setItemProgress(playlist.getItemKey(id), 0);
                        updatePlaylist = true;
                    }

                    if (updatePlaylist)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    final AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null)
                    {
                        // Deletes the cached copy through the bound service, or through the DELETE
                        // action when not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(cacheItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.soldeno.sabyan.gambus.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI",
                                    cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        } // end switch

        return true;
    }

    /**
     * The order matters: the control stub is inflated before the buttons are looked up, the
     * recycler exists before any playlist is shown, and the saved state is restored before the
     * playlist source is chosen, because a restored info dialog changes the max age passed to
     * loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio520125_activity_title);

        ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);

        if (controlPanel != null)
        {
            controlPanel.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from the music_controls layout instead of
            // taking the stub's id.
            controlPanel.setInflatedId(View.NO_ID);

            View inflatedView = controlPanel.inflate();

            if (inflatedView == null)
            {
                controlPanel.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, stop, shuffle and repeat all use this activity as listener; onClick
        // tells them apart by view id.
        View button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.stop);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its size does not depend on the adapter's
        // content, so data changes skip a full relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = ColorUtils.getAppNameResId(this);
        }

        // True when an info dialog was open or a lookup was running; either case passes a max age
        // of 0 to loadPlaylist.
        boolean wantTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            wantTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                wantTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text goes straight back to the title view.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made and its
        // broadcast delivers the playlist. A fresh start recomputes the expandable flag; a
        // recreation keeps the restored one.
        if (Audio520125_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio520125_track_types,
                        R.array.Audio520125_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, or records it until the menu is
            // created.
            if (Audio520125_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio520125_track_types,
                    R.array.Audio520125_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS.
                long maxAge = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || wantTrackInfo)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same playlist id expandPlaylist uses and the stored modes, and is shown
                // at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.playlistId = "Audio520125/playlist_959503_245788_520125";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio520125_track_files,
                        R.array.Audio520125_track_titles,
                        R.array.Audio520125_track_descriptions,
                        R.array.Audio520125_track_types);

                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistManagerClass = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        }

        // Make sure the volume controls change the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad shows it there again.
        AdManager.showBanner(this, ((LinearLayout) findViewById(
                R.id.contentAdLayout)));

        final WindowManager wm =
                (WindowManager) this.getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * suppliedColor -1 means resolve the toolbar theme's text color; without such a theme
     * primaryColor is left unchanged. accentColor is then the theme's secondary text color derived
     * from primaryColor, or primaryColor itself. Example: onToolbarSwatchReady with a textColor t
     * other than -1 makes primaryColor t.
     */
    private void applyThemeColors(int suppliedColor)
    {
        if (suppliedColor == -1)
        {
            int parentTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (parentTheme != 0)
            {
                suppliedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        parentTheme));
                primaryColor = suppliedColor;
            }
        }
        else
        {
            primaryColor = suppliedColor;
        }

        accentColor = primaryColor;

        int parentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (parentTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, parentTheme),
                    primaryColor);
        }

        // Play, pause, previous and next plus the three texts take primaryColor; shuffle and
        // repeat take accentColor until updateShuffleIcon and updateRepeatIcon retint them by
        // mode.
        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio520125_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Asks the manager to load the saved playlist file. The answer comes as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
                new Intent("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.LOAD",
                        null, Audio520125.this, Audio520125_PlaylistManager.class);

        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME",
                "Audio520125_playlist.json");
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the current playlist, scrolls to the saved row and handles autoplay. The adapter is
     * created once with this activity as all three listeners; later calls only swap its playlist.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio520125));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // listIndex is written by savePlaybackState; 0 when it was never saved.
            int listPosition =
                    prefs.getInt("listIndex", 0/* default to top */);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Autoplay waits until both playlist and service exist; if either is missing, the request
        // is left for onServiceConnected or a later call.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isMyPlaylist =
                        playlist.matches(audioService.getPlaylist());

                // Here autoplay runs only when the service is stopped, or paused on a different
                // playlist. The request is dropped either way, so a service that is busy with this
                // playlist keeps playing.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMyPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isMyPlaylist = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMyPlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * On return from a stopped state, an expandable playlist follows the manager's status:
     * EXPANDED expands again, SAVED reloads with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status =
                    Audio520125_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so the list position survives even if the process is ended later.
        savePlaybackState();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio520125_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) interrupts the task, and its loop also checks isCancelled on each item, so
        // it stops early; a cancelled AsyncTask gets onCancelled instead of onPostExecute.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is released
        // too.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones; broadcasts sent
        // while stopped are not received.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The paused time stops blinking while the screen is stopped; onServiceConnected starts it
        // again.
        stopBlinking();

        // Nulled views are found again by the lazy setters; with seekBar null, progressUpdater
        // also stops reposting itself.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Play, pause and stop work only through a bound service. Previous and next send the service
     * its action when it plays this playlist; otherwise they move this playlist's current index
     * without playing and redraw the list to show the new row.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Handing over the playlist first makes the service play this list even if it
                    // held another.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the text.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * True only when the service's playlist matches this activity's playlist; false while either
     * is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Re-finds the seek bar, then either mirrors the service when it plays this playlist or resets
     * the controls to the idle look. Called from onStart, on connect, after a load, when playback
     * starts and from playTrack.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // was dropped, nothing was shown yet, or no_track is showing, so an error
                    // message set by the receiver stays in place otherwise.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 means unknown and shows as 0:00.
                    int pos = audioService.getPosition();
                    String posText = "0:00";

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(posText);

                    int total = audioService.getDuration();
                    String totalText = "0:00";

                    if (total != -1)
                    {
                        totalText = TimeFormatter.format(total);
                    }

                    setTotalTimeText(totalText);

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop, which ends by itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user drags seek, and only while this playlist is
                // playing; the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            public void onStopTrackingTouch(SeekBar bar)
                            {
                            }

                            public void onStartTrackingTouch(SeekBar bar)
                            {
                            }

                            public void onProgressChanged(SeekBar bar,
                                                          int progress, boolean fromUser)
                            {
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle look: disabled bar at 0, play button shown, both times at 0:00, no_track
                // title, no blinking, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // One of play and pause is visible at a time; pause shows only when playing is true and
        // the service plays this playlist.
        boolean isActive = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the time view has been found; after stopping the blinker the text is
        // left visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to both playlists, updates the icon, stores it under PLAYLIST_MODE and
     * shows the toast. The activity's playlist is reshuffled each time SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled again only when hasSameOrder reports its
                // order differs from the activity's; with no activity playlist it is always
                // shuffled.
                boolean shuffleServicePlaylist = true;

                if (playlist != null)
                {
                    shuffleServicePlaylist =
                            !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffleServicePlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; only button taps pass a text.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // The service gets the mode through its setter, the activity's playlist through its field,
        // and the preferences under REPEAT_MODE, which getRepeatMode reads first.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            // SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any
            // other mode show the shuffle drawable in accentColor.
            switch (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            // OFF shows the repeat drawable in accentColor, ONE_TRACK the repeat-one drawable in
            // primaryColor, and ALL_TRACKS the repeat drawable finally tinted primaryColor.
            switch (mode)
            {
                case OFF:
                {
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    int accent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    button.setColorFilter(accent);
                    button.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml. Example: after onError stored U, a
     * lookup for U gives false and the dialog opens with empty stats; a null URL also gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean newBadHtml = false;

        if (url != null)
        {
            newBadHtml = !url.equals(lastBadHtml);
        }

        return newBadHtml;
    }

    /**
     * Sets the playlist index first, so the row highlight moves even when nothing plays. Playback
     * needs both an adapter row at pos and a service; the service then gets the playlist and a
     * play intent for pos, with autoplay off and start position 0.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            // The item is read from the adapter, so the position refers to the list as shown.
            item = (AudioItem) adapter.getItem(pos);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", pos);
                startService(intent);
                // Dropping titleView lets refreshPlaybackUi write the new track's text.
                titleView = null;

                // After a disconnect audioService is still set while serviceBound is false, so the
                // same play intent is used to bind again and onServiceConnected refreshes the
                // controls; when bound, they are refreshed now.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise
     * progressPending tells onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshItem()
    {
        boolean needPendingEntry = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needPendingEntry = false;
        }

        progressPending = needPendingEntry;
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Starts an expansion of the resource arrays by the manager. A playlist built from the fixed
     * id, stored modes and this class name goes to it first through the static setter; the intent
     * then carries the four array ids, the file name and save-after-expanding. PLAYLIST_EXPANDED
     * or an ERROR with ERROR_EXPANDING collapses the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio520125_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio520125/playlist_959503_245788_520125";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistManagerClass = getClass().getName();
        Audio520125_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio520125_track_files);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio520125_track_titles);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio520125_track_descriptions);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio520125_track_types);
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME",
                "Audio520125_playlist.json");
        intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Null or empty text shows nothing; the toast is created once with empty text and given new
     * text on each call.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.sync();

                // Both callers assign playlist = newPlaylist before calling, so this test is false
                // only when the service already holds that very object; then only the player state
                // is copied.
                if (!svcPlaylist.isSameInstance(playlist))
                {
                    // A service playing an unrelated playlist keeps it; the new one is not handed
                    // over.
                    if (!svcPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. Example: if index 3 no longer holds the playing
                    // item and the new list has it at 5, index 5 is set.
                    int pos = svcPlaylist.getCurrentIndex();

                    if (pos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            pos = newPlaylist.indexOf(item);

                            if (pos == -1)
                            {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new playlist, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(pos))
                    {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // The handover also resets the service's start position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread and reports whether anything
     * changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean updated = false;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if (playlist != null && cacheService != null)
            {
                // Connectivity is read once before the loop. A cached file counts as present only
                // when wifi is connected, the record has a file name, and the file exists.
                boolean wifiSource = ConnectivityUtils.isWifiConnected();
                boolean networkSource = ConnectivityUtils.isNetworkAvailable();

                if (audioService != null)
                {
                    // With a service the loop also resets stale playing marks and mirrors the
                    // current track's state; without one only the file checks run.
                    boolean isMyPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is an empty item, so
                    // item.isSameTrack never receives null.
                    AudioItem currentItem = isMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // isCancelled is checked for each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String itemKey = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (cacheService.hasItem(itemKey))
                            {
                                CacheItem cacheItem =
                                        cacheService.getItem(itemKey);

                                // A persistent record whose file does not count as present loses
                                // persistence; a DOWNLOADED one becomes persistent when present,
                                // or falls back to NONE otherwise.
                                if (cacheItem.persistent)
                                {
                                    boolean fileOk = false;

                                    if (wifiSource && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);

                                        if (cacheFile.exists())
                                        {
                                            fileOk = true;
                                        }
                                    }

                                    if (!fileOk)
                                    {
                                        cacheService.setItemPersistent(itemKey, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileOk = false;

                                    if (wifiSource && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);

                                        if (cacheFile.exists())
                                        {
                                            fileOk = true;
                                        }
                                    }

                                    if (fileOk)
                                    {
                                        cacheService.setItemPersistent(itemKey, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items resume downloading when any network is available,
                                // if remote and not live. A PLAYING or STREAMING mark on anything
                                // but the current track of this playlist becomes STOPPED.
                                if (networkSource &&
                                        status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isMyPlaylist || !isCurrentItem)
                                    {
                                        cacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // even when it has no cache record yet; in any other player state it
                            // is left alone.
                            if (isMyPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState status = null;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                if (status != null)
                                {
                                    cacheService.setItemStatus(itemKey, status);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String itemKey = item.uri;

                            if (cacheService.hasItem(itemKey))
                            {
                                CacheItem cacheItem =
                                        cacheService.getItem(itemKey);

                                if (cacheItem.persistent)
                                {
                                    boolean fileOk = false;

                                    if (wifiSource && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);

                                        if (cacheFile.exists())
                                        {
                                            fileOk = true;
                                        }
                                    }

                                    if (!fileOk)
                                    {
                                        cacheService.setItemPersistent(itemKey, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileOk = false;

                                    if (wifiSource && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);

                                        if (cacheFile.exists())
                                        {
                                            fileOk = true;
                                        }
                                    }

                                    if (fileOk)
                                    {
                                        cacheService.setItemPersistent(itemKey, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            return updated;
        }

        /**
         * Runs on the main thread; a false result leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                boolean needUpdate = result.booleanValue();

                if (needUpdate)
                {
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    } // end CacheSyncTask

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean result = "com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_SET".equals(action);

            if (!result)
            {
                result = "com.soldeno.sabyan.gambus.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // end SetRingtoneReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results. A loaded or expanded playlist replaces the activity's,
         * takes the stored modes, is synced into the service and shown; a load that found nothing
         * starts an expansion; an expansion error collapses the spinner.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean result = "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

            if (result)
            {
                // Computed before playlist is replaced, so it says whether the service was playing
                // the old playlist; it is also true when the service has none.
                boolean isMyPlaylist = audioService != null;

                if (isMyPlaylist && audioService.getPlaylist() != null)
                {
                    isMyPlaylist = audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio520125_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Synced first, so the new playlist carries the service's current index and
                    // state before it is shown and saved.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // A service that was playing the old playlist is switched to the new object,
                    // even if syncServicePlaylist returned early.
                    if (isMyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After a load the controls are refreshed and a paused track starts blinking;
                    // the expanded branch below does neither and collapses the spinner instead.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }

                return;
            }
            else
            {
                result = "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);

                if (result)
                {
                    expandPlaylist();
                    return;
                }
            }

            result = "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);

            if (result)
            {
                boolean isMyPlaylist = audioService != null;

                if (isMyPlaylist && audioService.getPlaylist() != null)
                {
                    isMyPlaylist = audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio520125_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isMyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
                return;
            }

            result = "com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.ERROR".equals(action);

            if (result)
            {
                String errStr = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS");

                if (errStr != null)
                {
                    // valueOf throws for a status name that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errStr);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    } // end PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so
         * another list's playback leaves these controls alone.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.STATE");
                intent.getIntExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                switch (state)
                {
                    // Preparing shows the new track's text and the pause button, stops blinking
                    // and zeroes the position; Stopped zeroes it too and blanks the title unless
                    // no_track is shown; Playing does a full refresh; Paused starts the blinking
                    // time.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                        }
                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                }

                // Every state change redraws the rows so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED".equals(action))
            {
                // The extra defaults to 0; nothing happens while the seek bar is not found.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra(
                            "com.soldeno.sabyan.gambus.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, a real text is
                // blanked unless no_track is already shown.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                title = "";
                            }
                        }
                    }
                }

                setTitleText(title);
            }
            else if ("com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.soldeno.sabyan.gambus.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE");

                if (msg != null)
                {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Taps on a row play it through playTrack, which also moves the playlist's current index;
     * negative positions are dropped first.
     */
    @Override public void onItemClick(int pos)
    {
        if (pos < 0)
        {
            return;
        }

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row position and groups the action for onContextItemSelected: 6 info, 1
     * ringtone (only with telephony), 2 notification, 3 alarm, 4 share. The adapter adds the cache
     * and playback entries and is told whether this row is the current track of the playing
     * playlist.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }

            if (item != null)
            {
                PlaylistAdapter.addTrackEntries(menu, pos, item, cacheService, audioService,
                        isPlayingThisPlaylist() && playlist.isCurrentIndex(pos));
            }
        }
    }

    /**
     * Builds title (artist, album, year) leaving out empty parts, appends the URI when the item
     * says to share its link, and uses the URI alone for an untitled item; the result is wrapped
     * in listening_to. Example: title T, artist A and year Y with no album give T (A, Y).
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String audioLabel = item.title;

            if (audioLabel != null && audioLabel.length() > 0)
            {
                String audioArtist = item.artist;
                String audioAlbum = item.album;
                String audioYear = item.year;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;

                description = audioLabel;

                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";

                    if (hasArtist)
                    {
                        description += audioArtist;

                        if (hasAlbum)
                        {
                            description += ", ";
                            description += audioAlbum;

                            if (hasYear)
                            {
                                description += ", ";
                                description += audioYear;
                            }
                        }
                        else if (hasYear)
                        {
                            description += ", ";
                            description += audioYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += audioAlbum;

                        if (hasYear)
                        {
                            description += ", ";
                            description += audioYear;
                        }
                    }
                    else if (hasYear)
                    {
                        description += audioYear;
                    }

                    description += ")";
                }

                if (item.shouldShareLink())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else
            {
                String fileName = item.uri;

                if (fileName != null)
                {
                    if (fileName.length() > 0)
                    {
                        description += item.uri;
                    }
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * requestCode is the menu group from setSoundWithPermission, and group 3 sets sound type 4.
     * The position comes from pendingPosition. The pending pair is cleared afterwards whatever
     * the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // grantResults is empty when the request was interrupted, which counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingPosition, 1);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingPosition, 2);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingPosition, 4);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // resultCode is not consulted; the permission is checked directly. When it is granted
            // and the pair is still set, the flow continues to the storage permission step with
            // the saved group and position.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
    @Override protected void onDestroy()
    {
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, ((LinearLayout)
                findViewById(R.id.contentAdLayout)));
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the checking dialog, fills
     * the info fields from the item and the optional stream stats, and shows the info dialog
     * scrolled to the top.
     */
    private void showTrackInfo(AudioItem item, StreamStats stats)
    {
        infoLoader = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem fItem = item;
            final StreamStats fStats = stats;

            handler.post(
                    new Runnable()
                    {
                        @Override public void run()
                        {
                            removeDialog(DIALOG_CHECKING_TRACK_INFO);

                            String formattedInfo = "";

                            // Stats other than the shared empty instance add the song title under
                            // the item title, separated by a blank line, plus a block of status,
                            // listener and bitrate lines. Example: item Radio playing song Song
                            // gives Radio, a blank line, then Song.
                            if (fStats != null && fStats != StreamStats.empty())
                            {
                                String lineSep = System.getProperty("line.separator");

                                if (fStats.getSongTitle().length() > 0)
                                {
                                    infoTitle = fItem.title
                                            + lineSep
                                            + lineSep
                                            + fStats.getSongTitle();
                                }
                                else
                                {
                                    infoTitle = fItem.title;
                                }

                                // A nonzero status is shown as online.
                                formattedInfo = getString((fStats.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSep
                                        + getString(R.string.metadata_current_listeners,
                                        fStats.currentListeners, fStats.uniqueListeners) + lineSep
                                        + getString(R.string.metadata_peak_listeners,
                                        fStats.peakListeners) + lineSep
                                        + getString(R.string.metadata_max_listeners,
                                        fStats.maxListeners) + lineSep
                                        + getString(R.string.metadata_bitrate,
                                        fStats.bitrate);
                            }
                            else
                            {
                                infoTitle = fItem.title;
                            }

                            infoShoutcast = formattedInfo;
                            // Streams have no tag fields here, so artist, album and year are
                            // emptied and their sections are hidden.
                            infoArtist = "";
                            infoAlbum = "";
                            infoYear = "";
                            infoDescription = fItem.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;

                            Audio520125.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                            isNewBadHtml(fItem.uri);
                        }
                    }
                );
        }
    }

    /**
     * Used only by Audio520125_StreamInfoCallback, _TrackInfoCallback and _ItemInfoDisplay, which do
     * the work of the inline callbacks in onPrepareDialog: clear the lookup, open new info at the
     * top, and build the info dialog anew from the info fields.
     */
    static void onTrackInfoLoaded(Audio520125 activity, AudioItem item, StreamStats stats)
    {
        activity.showTrackInfo(item, stats);
    }

    static void clearPendingInfo(Audio520125 activity)
    {
        activity.infoLoader = null;
        activity.pendingItem = null;
    }

    static void updateInfoDisplay(Audio520125 activity)
    {
        activity.infoScrollY = 0;
    }

    /**
     * removeDialog discards the cached dialog, so the next showDialog runs onCreateDialog again
     * and inflates a fresh infoView.
     */
    static void prepareInfoDialog(Audio520125 activity)
    {
        activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once and cached until removeDialog; both lookup paths remove
        // the checking dialog before showing the info dialog.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new
                                DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Closing by OK or by cancel clears showingTrackInfo, so
                                        // the dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_CHECKING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner stops a running lookup and forgets its item; with
                        // no lookup running, the dialog simply closes.
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_CHECKING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
        // when needRefresh is set, and a spinner requested before the menu existed is applied now.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // On every menu open the submenu entries matching the stored shuffle and repeat modes are
        // checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checked = subMenu.findItem(checkedId);

                if (checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding again, so updatePlaylistView scrolls
                // back to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                String text = "";

                // A prepared service supplies the text, even when it plays another playlist;
                // otherwise the activity's current item is described. With neither, the app name
                // is shared.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.shouldShareLink())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getAppName(this, appNameRes)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // handled stays false, so after the mode changes the item is also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The info dialog is refilled on every show; preparing the checking dialog is what starts the
     * lookup.
     */
    @Override protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown only when its value is non-empty and
        // hidden otherwise; the title falls back to track_has_no_title.
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && infoView != null)
            {
                TextView text = null;

                text = (TextView) infoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        text.setText(infoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistScope = infoView.findViewById(R.id.artist_heading);
                View artistBar = infoView.findViewById(R.id.artist_line);

                text = (TextView) infoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistScope != null)
                    {
                        artistScope.setVisibility(View.VISIBLE);
                    }

                    if (artistBar != null)
                    {
                        artistBar.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistScope != null)
                    {
                        artistScope.setVisibility(View.GONE);
                    }

                    if (artistBar != null)
                    {
                        artistBar.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumScope = infoView.findViewById(R.id.album_heading);
                View albumBar = infoView.findViewById(R.id.album_line);

                text = (TextView) infoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumScope != null)
                    {
                        albumScope.setVisibility(View.VISIBLE);
                    }

                    if (albumBar != null)
                    {
                        albumBar.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumScope != null)
                    {
                        albumScope.setVisibility(View.GONE);
                    }

                    if (albumBar != null)
                    {
                        albumBar.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearScope = infoView.findViewById(R.id.year_heading);
                View yearBar = infoView.findViewById(R.id.year_line);

                text = (TextView) infoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearScope != null)
                    {
                        yearScope.setVisibility(View.VISIBLE);
                    }

                    if (yearBar != null)
                    {
                        yearBar.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearScope != null)
                    {
                        yearScope.setVisibility(View.GONE);
                    }

                    if (yearBar != null)
                    {
                        yearBar.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastScope = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastBar = infoView.findViewById(R.id.shoutcast_line);

                text = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastScope != null)
                    {
                        shoutcastScope.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastBar != null)
                    {
                        shoutcastBar.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastScope != null)
                    {
                        shoutcastScope.setVisibility(View.GONE);
                    }

                    if (shoutcastBar != null)
                    {
                        shoutcastBar.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionScope = infoView.findViewById(R.id.description_heading);
                View descriptionBar = infoView.findViewById(R.id.description_line);

                text = (TextView) infoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionScope != null)
                    {
                        descriptionScope.setVisibility(View.VISIBLE);
                    }

                    if (descriptionBar != null)
                    {
                        descriptionBar.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)
                                        infoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the content height is
                            // known; the saved offset is applied only when a description is shown.
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (descriptionScope != null)
                    {
                        descriptionScope.setVisibility(View.GONE);
                    }

                    if (descriptionBar != null)
                    {
                        descriptionBar.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_CHECKING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams fetch stream stats remotely unless their URL failed last time; then
                // the dialog opens straight away with empty stats.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;

                        MediaInfoLoader.MediaCallback callback = new MediaInfoLoader.MediaCallback()
                        {
                            // A failed lookup calls onError, then onLoaded with empty stats.
                            @Override public void onLoaded(StreamStats data)
                            {
                                showTrackInfo(item, data);
                            }

                            @Override public void onError(String message, int code)
                            {
                                lastBadHtml = item.uri;
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else
                {
                    // Other items read their tags from the file itself, through an asset task for
                    // bundled files and a file task otherwise.
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override public void onTrackInfo(TrackInfo trackInfo)
                        {
                            // A null result falls back to the basic dialog with empty stats.
                            if (trackInfo != null)
                            {
                                infoLoader = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            removeDialog(DIALOG_CHECKING_TRACK_INFO);

                                            // The tag title wins when non-empty, otherwise the
                                            // item's title is used.
                                            infoTitle = trackInfo.title != null && trackInfo.title.length() > 0
                                                    ? trackInfo.title : item.title;
                                            infoArtist = trackInfo.artist;
                                            infoAlbum = trackInfo.album;
                                            infoYear = trackInfo.year;
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                showTrackInfo(item, StreamStats.empty());
                            }
                        }
                    };

                    if (item.isAsset()) // stored locally
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        infoLoader = task;

                        try
                        {
                            String path = item.uri;

                            // A screen recreated during a lookup may not have its playlist
                            // back yet; the folder is then the id expandPlaylist gives it.
                            String folder = playlist != null ? playlist.folder
                                    : "Audio520125/playlist_959503_245788_520125";

                            // The asset path is folder/uri when a folder is set; example: folder F
                            // and uri a.mp3 open F/a.mp3.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor pfd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{pfd});
                        }
                        catch (IOException e)
                        {
                            // On failure the basic dialog is shown with empty stats instead of
                            // leaving the spinner up.
                            e.printStackTrace();
                            infoLoader = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callback);

                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item, the spinner is removed on a later main-loop pass rather
                // than during its own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            removeDialog(DIALOG_CHECKING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * A color of -1 means no swatch, and the controls background is left alone. textColor goes to
     * applyThemeColors as a color, where -1 means take it from the theme.
     */
    @Override protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            swatchColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        return themeHelper.supportsTheme(
                this, "material");
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Binds the player service with the START action unless a bind is done or pending, binds the
     * cache service, registers the three receivers, and shows the controls as they stand until the
     * connection arrives.
     */
    @Override protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.soldeno.sabyan.gambus.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so onStop unbinds only a bind that was
            // accepted.
            cacheBound = bindService(new Intent("com.soldeno.sabyan.gambus.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // These are the player broadcasts AudioServiceReceiver handles; CATEGORY_DEFAULT is
            // added to each filter.
            IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED");

            filter.addAction("com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldeno.sabyan.gambus.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.soldeno.sabyan.gambus.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldeno.sabyan.gambus.Audio520125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed now with whatever service reference is held;
        // onServiceConnected refreshes them again when the bind completes.
        refreshPlaybackUi();
    }
}
