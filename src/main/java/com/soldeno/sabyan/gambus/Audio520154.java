/*
 * Shows one screen's playlist of audio tracks in a list with play, pause, previous, next, stop,
 * shuffle and repeat controls, and drives playback through AudioService and downloads through
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio520154_PlaylistManager to load or expand it. onStart binds both services and registers
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them again.
 * When the player service connects, the screen's playlist is reconciled with the one the service
 * holds, and any pending auto play runs. Track info works in two steps: showing dialog 3 starts a
 * metadata task, and its result fills the trackInfo fields that dialog 2 displays. Setting a track
 * as a ringtone, notification or alarm sound first checks write-settings access and then storage
 * permission, carrying the choice in the pending fields until both checks pass.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The adapter built in refreshTrackList receives this activity as its click and context-menu
 * listener, so a tapped row reaches onItemClick and a long-pressed row reaches
 * onCreateTrackContextMenu with the row's position in the playlist.
 */
public class Audio520154 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The trackInfo fields hold what dialog 2 displays. showTrackInfo or the metadata callbacks
	 * fill them, onPrepareDialog copies them into the views, and they are saved and restored with
	 * the instance state so a recreated screen can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read when dialog 3 is
	 * prepared, and cleared when the lookup ends or is cancelled. A non-null value is saved as a
	 * parcelable, and on restore onCreate asks for a playlist no older than 0 ms.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the activity's
	 * theme supports "material".
	 */
	private static AndromoActivity.ThemeHelper parentResolver = new AndromoActivity.ThemeHelper();

	// activity state
	int appNameRes = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index of a request that
	 * is waiting for a permission or settings screen; -1 in either means nothing is pending. Both
	 * are cleared on every path that finishes or abandons the request.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starts as a fixed color and is replaced by applyThemeColor, from the given text color or
	 * from the toolbar theme's text color.
	 */
	private int activeIconColor = -536870913; // presently active color
	private int toolbarColor;
	/**
	 * Derived in applyThemeColor from the toolbar theme's secondary text color; used for the
	 * shuffle and repeat icons when their mode is off.
	 */
	private int inactiveIconColor = -536870913; // like activeIconColor, but sometimes adjusted

	// audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * True between the cache service's onServiceConnected and the unbind in onStop.
	 */
	private boolean cacheServiceBound;

	// audio playback service
	private boolean serviceBound = false;
	/**
	 * True from the bindService call in onStart or playTrack until onStop. Together with
	 * serviceBound it keeps onStart from binding a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;

	// metadata retrieval
	TrackInfoTask metadataTask;
	/**
	 * isNewMetadata treats a url equal to this value as already known, so for that url no remote
	 * fetch is started and the dialog opens with empty stream stats. It survives recreation under
	 * the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// audio ringtone service
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceRegistration serviceHolder;

	// playlist info
	private Playlist playlist;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; playlistExpandable means the
	 * tracks come from the playlist manager rather than straight from resources. Both are saved
	 * with the instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	// audio playback variables
	boolean showingTrackInfo;

	// menu options
	private boolean showRingtoneMenu = true;
	/**
	 * Each show flag gates both the context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// view variables
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then expands it. Saved as "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so other code
	 * can compare against the no_track placeholder.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each blink tick, so the current time alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; the track info dialog work runs there.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
	 * find the dialog's views and scroll position.
	 */
	private View trackInfoView;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * onServiceConnected or refreshTrackList plays it once and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerServiceConnection = new ServiceConnection() // audio player service callbacks
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder carries a reference to the service; the checks below allow audioService
			// to be null even after connecting.
			audioService = (AudioService)((ServiceBinder)serviceBinder).reference.get();
			serviceBound = true;

			// ask audio service what audio file it's playing, and update accordingly
			updatePlayerControls();

			// A service already paused on this playlist gets the blinking time display back after
			// the screen reconnects.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// make sure playlist consistent with audio service
			if (playlist != null && audioService != null)
			{
				// Three cases: the service has no tracks, so it takes this screen's playlist; its
				// playlist matches this one, so the screen adopts the service's instance so both
				// share position and state; or it plays something else and is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();

				// Handing over an empty service's playlist with startPosition 0 and auto play off
				// does not start playback by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// startPosition 0 and auto play off are set so that handing the playlist over
					// does not start playback by itself.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// The adapter is pointed at the same instance, so the rows show the service's
					// current index and player state.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The intent's track index takes precedence over the pending flag; both are
				// cleared after one play so a reconnection does not play again.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the stored modes, which may have changed while the screen was away.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			// serviceBinding is left true here, so onStop still unbinds this connection.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() // audio cache service callbacks
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// selectFile and mergeCache run before the sync task starts, because the task reads
			// cache items for every track of the playlist.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).reference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio520154_cache.dat");
			// A new task is started on each connection; onStop cancels it and drops the field.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio520154.this;
			cacheTask.execute();
		}
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			serviceHolder = null;
		}
	};

	/**
	 * Called when a live stream lookup finishes, with stream stats or StreamStats.empty(). It
	 * clears the lookup state at once, while the dialog work is posted to mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		metadataTask = null;
		gettingTrackInfo = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override public final void run()
				{
					// Closes the "getting track info" progress dialog before the info dialog
					// opens.
					removeDialog(3);
					String extra = "";

					// The empty sentinel is compared by reference with what StreamStats.empty()
					// returns; only real stats add a song title line and a stats block.
					if (stats != null && stats != StreamStats.empty())
					{
						String newline = System.getProperty("line.separator");

						// Example: item title "Radio" and song title "Song" give "Radio", a blank
						// line, then "Song".
						if (stats.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Five lines joined by the platform line separator: online or offline
						// status (nonzero status means online), current and unique listeners, peak
						// listeners, maximum listeners, and bitrate.
						StringBuilder statsHTML = new StringBuilder();
						String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						statsHTML.append(status);
						statsHTML.append(newline);
						statsHTML.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						statsHTML.append(newline);
						statsHTML.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
						statsHTML.append(newline);
						statsHTML.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
						statsHTML.append(newline);
						statsHTML.append(getString(R.string.metadata_bitrate, stats.bitrate));
						extra = statsHTML.toString();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// A stream has no artist, album or year, so those strings are emptied and
					// onPrepareDialog hides their sections.
					trackInfoShoutcast = extra;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set first, because onPrepareDialog fills dialog 2 only
					// while it is true.
					showDialog(2);
					isNewMetadata(item.uri);
				}
			});
		}
	}
	/**
	 * The lookup is over: its task and item are dropped, and the screen may rotate again (the
	 * info dialog holds the orientation from lockOrientation until it closes).
	 */
	void endTrackInfoLookup()
	{
		metadataTask = null;
		gettingTrackInfo = null;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	/**
	 * Keeps the requested orientation fixed; endTrackInfoLookup releases it.
	 */
	void lockOrientation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	// Fresh track info starts scrolled to its top.
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Builds the share text for a track. A title with artist, album or year becomes "T (A, B, Y)",
	 * dropping the absent parts, so a title "T" with only album "B" gives "T (B)". Without a title
	 * the uri is used instead. When the item says its link should be shared, the uri is appended
	 * after a space. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		// Stays empty for a null item or for an item with neither title nor uri.
		String status = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validYear = (year != null && year.length() > 0);

				// Any one of the three fields adds the parenthesis; otherwise the bare title is
				// used.
				if (validArtist || validAlbum || validYear)
				{
					StringBuilder statusBuilder = new StringBuilder();
					statusBuilder.append(title).append(" (");

					if (validArtist)
					{
						statusBuilder.append(artist);

						if (validAlbum)
						{
							statusBuilder.append(", ").append(album);
						}
						if (validYear)
						{
							statusBuilder.append(", ").append(year);
						}
					}
					else
					{
						if (validAlbum)
						{
							statusBuilder.append(album);

							if (validYear)
							{
								statusBuilder.append(", ").append(year);
							}
						}
						else
						{
							if (validYear)
							{
								statusBuilder.append(year);
							}
						}
					}
					statusBuilder.append(")");
					status = statusBuilder.toString();
				}
				else
				{
					status = title;
				}

				if (item.shouldShareLink())
				{
					if (status.length() > 0)
					{
						status = status + " ";
					}
					status = status + item.uri;
				}
			}
			else
			{
				// Only reached when the title is null or empty; the uri then stands in for the
				// track's name.
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					status = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, status);
	}

	private static boolean ready = true;

	/**
	 * Called by the adapter with the row's playlist position; a negative position means no row was
	 * selected.
	 */
	@Override public final void onItemClick(int position)
	{
		// something was clicked
		if (position < 0) // no selection
		{
			return;
		}
		// The two calls after playTrack only compute analytics names; their results are not kept.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 track info) and the track position in the item id, which onContextItemSelected decodes.
	 * PlaylistAdapter adds the download and playback entries, groups 11 to 19.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// create the context menu
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		// A null item still gets the sound and share entries, under a generic header; their
		// handlers check the item again.
		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with a phone radio, as hasCellularPhone
		// reports.
		if (showRingtoneMenu && hasCellularPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share); // context menu share
		}
		if (item != null)
		{
			// The last argument tells the adapter whether this row is the track the service is on,
			// so it can offer pause and stop rather than play.
			PlaylistAdapter.addTrackEntries(menu, position, item, audioCacheService, audioService,
					isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
		}
	}
	/**
	 * Decodes the entries made in onCreateTrackContextMenu and by PlaylistAdapter. Each branch
	 * returns true when it handles the entry; a disabled sound or share entry breaks to the final
	 * return.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position; -1 marks an item that is not a track entry,
		// which goes to the superclass.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();

		switch (type)
		{
			case 1: // ringtone
			{
				if (showRingtoneMenu)
				{
					// With settings writable the chain goes straight to the storage permission;
					// otherwise the user is first sent to the write-settings screen, and
					// onActivityResult resumes with the stored type and track.
					if (canWriteSettings())
					{
						requestStoragePermission(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
					return true;
				}
				break;
			}
			case 2: // notification
			{
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
					return true;
				}
				break;
			}
			case 3: // alarm
			{
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
					return true;
				}
				break;
			}
			case 4: // share
			{
				if (showShareMenu)
				{
					// Stays null when the item or playlist is missing; a toast is shown instead
					// and the branch breaks.
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String status = describeTrack(audioItem);

							// An empty text falls back to "listening to" plus the app name.
							if (status.length() == 0)
							{
								status = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameRes));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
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
			case 6: // track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3), because preparing dialog 3
						// reads it to start the lookup.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Downloads a remote, non-live track and plays it when the download is done. A play
			// request for AudioService is wrapped in a PendingIntent and handed to the cache
			// service, directly when bound or through a DOWNLOAD intent otherwise.
			case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. With flags 0 an existing
						// PendingIntent with the same request code and an equal intent would be
						// reused with its old extras, such as an earlier track index.
						int requestCode = IdGenerator.next();
						Playlist savedPlaylist = playlist;
						String trackTitle = audioItem.title;
						// Player type 0 matches the START intent used to bind the service in
						// onStart.
						Intent playIntent = new Intent("com.soldeno.sabyan.gambus.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);

						if (savedPlaylist != null)
						{
							playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_ID", savedPlaylist.id);
						}

						playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_MANAGER_PREFIX", Audio520154_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TITLE", trackTitle);
						}

						// A second PendingIntent lets the service reload this screen's playlist
						// file when it has to start the track without this screen.
						Intent playlistLoadIntent = Audio520154_PlaylistManager.createLoadIntent(this, "Audio520154_playlist.json");
						playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null)
						{
							if (audioCacheService != null) // bound
							{
								audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
							}
							else // not bound
							{
								Intent downloadIntent = new Intent("com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			case 12: // download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					// Downloading is offered only for remote tracks that are not live streams;
					// other items are ignored, but the entry is still consumed.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null) // bound
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the entry is consumed and
			// nothing happens.
			case 13: // cancel download
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			// Both play entries lead to the same path as tapping the row.
			case 14: // play
			case 15:
			{
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: // pause
			{
				// Pause and stop act only when the service plays this playlist and this row is its
				// current track, so the entry cannot affect another playlist. startPosition and
				// auto play are cleared before the intent is sent.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case 17: // stop
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			// Reset rewinds a track's stored progress to 0. For the service's current track the
			// player is also sought to 0. For any other track only the cache record changes, and
			// only when the cache service is bound.
			case 18: // reset
			{
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						refreshList = true;

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
						refreshList = true;
					}

					// The list is redrawn so the row's progress shows the reset.
					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deleting goes straight to the cache service when bound, or through a DELETE intent
			// that starts it otherwise.
			case 19: // delete
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null) // bound
						{
							audioCacheService.deleteFile(audioItem.uri);
						}
						else // not bound
						{
							Intent deleteIntent = new Intent("com.soldeno.sabyan.gambus.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Reached when a sound or share entry's show flag is off, or when sharing produced no
		// intent; the entry is still reported as handled.
		return true;
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping the activity's instance; onPause clears the
		// mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override protected boolean isDetailActivity()
	{
		return false;
	}
	/**
	 * The parent screen is reachable only when the theme helper reports support for "material".
	 */
	@Override protected boolean isParentReachable()
	{
		return parentResolver.supportsTheme(this, "material");
	}
	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio520154_activity_title);
	}
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes); // parents
	}
	/**
	 * Sets up the controls and the list, restores saved state, then gets a playlist one of three
	 * ways: build it from resources now, ask the playlist manager to load it, or wait for a load
	 * or expansion the manager is already running.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio520154_activity_title);

		// The music controls come from a ViewStub; if inflation yields no view, the stub is
		// hidden.
		ViewStub viewStub = ((ViewStub)findViewById(R.id.music_controls));

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View controlsLayout = viewStub.inflate();
			if (controlsLayout == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The list is assumed present in audio_main; the other methods call getAdapter on it
		// without a null check.
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true); // improve performance
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name's resource is resolved only once.
		if (appNameRes == -1)
		{
			appNameRes = ColorUtils.getAppNameResId(this);
		}

		// Records whether a lookup was under way before recreation, since gettingTrackInfo itself
		// may be cleared later.
		boolean gettingTrackInfoStatus = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Read under the same "LastBad7Html" key that onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfoStatus = (gettingTrackInfo != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is restored before the services connect, so the control bar is not blank
			// meanwhile.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// A missing extra gives -1, meaning no auto play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh screen has no pending auto play; only autoPlayTrackIndex can request one here.
		autoPlayPending = false;

		// When the manager is not already loading or expanding, this screen decides how to get its
		// tracks.
		if (!Audio520154_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio520154_track_types, R.array.Audio520154_track_files);

			if (playlistExpandable)
			{
				// While the track info dialog is showing or its data is being fetched, a max age
				// of 0 is passed. Otherwise the saved playlist may be up to a day old.
				long maxAgeMillis = ((showingTrackInfo || gettingTrackInfoStatus) ? 0L : DateUtils.DAY_IN_MILLIS);
				// Keeps the refresh menu item, because an expandable playlist can be refreshed
				// later.
				needRefreshAction = true;
				loadPlaylist(maxAgeMillis);
			}
			else // no playlist to load/expand
			{
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays, under the same id expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio520154/playlist_959503_245788_520154";
				expander.fromResources(this, R.array.Audio520154_track_files, R.array.Audio520154_track_titles, R.array.Audio520154_track_descriptions, R.array.Audio520154_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistManagerClass = getClass().getName();
				// The shuffle and repeat modes come from preferences, so a rebuilt playlist keeps
				// the user's choice.
				this.playlist = expander.build();
				refreshTrackList(); // add resource items
			}
		}
		else
		{
			// After recreation the saved flags are kept; only a fresh start works them out again.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio520154_track_types, R.array.Audio520154_track_files);
			}

			// The manager's result arrives later through PlaylistManagerReceiver, registered in
			// onStart; meanwhile the refresh spinner is shown.
			if (Audio520154_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 means no toolbar text color is known yet, so applyThemeColor takes it from the
		// toolbar theme.
		applyThemeColor(-1);
	}
	/**
	 * Binds the player and cache services and registers the three local receivers. Each step is
	 * guarded by its flag or field, so onStart binds or registers only what onStop released.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action with player type 0 creates the service if needed; the connection
			// callback does the rest.
			Intent startIntent = new Intent("com.soldeno.sabyan.gambus.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside the player and unbound with it in onStop.
		if (!cacheServiceBound)
		{
			// BIND_AUTO_CREATE creates the cache service if it is not running.
			bindService(new Intent("com.soldeno.sabyan.gambus.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when their field is null; onStop unregisters them and sets
		// the fields back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soldeno.sabyan.gambus.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// audioService is not cleared in onStop, so until onServiceConnected runs again this may
		// use the reference from the previous binding.
		updatePlayerControls();
	}
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * An expandable playlist is brought up to date when the screen comes back from stopped. An
	 * EXPANDED status means expansion finished, so it is expanded again; a SAVED status reloads a
	 * file at most a day old.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Ad state is reset only on this path, for expandable playlists.
			AdManager.reset();
			final PlaylistStatus status = Audio520154_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
	 * opens.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks "on".
				int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = shuffleMenu.findItem(resId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the fallback; the switch moves it to the single or all entry for the
				// other two modes.
				int resId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
				}
				MenuItem menuItem = repeatMenu.findItem(resId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * doNotify marks an item this method handled. Unhandled items, and the two shuffle entries,
	 * which leave it false, go to the superclass, whose result is returned.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean doNotify = false;
		int resId = item.getItemId();

		switch (resId)
		{
			case R.id.goto_current_track:
			{
				// This entry only ever shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doNotify = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					doNotify = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					doNotify = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					doNotify = true;
				}
				break;
			}
			case R.id.refresh: // refresh playlist
			{
				// Scroll and player state are saved before the playlist is rebuilt, so
				// refreshTrackList can restore the scroll position afterwards.
				savePlaybackState();
				expandPlaylist();
				doNotify = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				// The service's text is used when it has a prepared track. Otherwise the
				// playlist's current item is described. Either way, an empty result falls back to
				// the app name.
				String status = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is not a real title, so it is not shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						status = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareLink())
					{
						if (status.length() > 0)
						{
							status = status + " ";
						}
						status = status + currentItem.uri;
					}
				}
				else
				{
					// -1 means the playlist has no current track, which leaves the status empty.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						status = describeTrack(currentItem);
					}
				}

				if (status.length() == 0)
				{
					status = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameRes));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
				startActivity(intent);
				doNotify = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Called with a null message, so no toast is shown for menu selections.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				doNotify = true;
				break;
			}
		}
		if (doNotify == false)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}
	/**
	 * Called with the toolbar's colors. A background of -1 leaves the control bar's background as
	 * it is, while the text color is always applied.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}
	/**
	 * Colors the control bar. The play, pause, previous and next icons and the time and title
	 * texts get the active color; shuffle and repeat get the inactive color until
	 * updateShuffleIcon or updateRepeatIcon recolors them. With textColor -1 the active color
	 * comes from the toolbar theme, and stays as it was when no toolbar theme resolves.
	 */
	private void applyThemeColor(int textColor)
	{
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				Context context = ThemeUtils.getThemedContext(this, themeResId);
				textColor = ThemeUtils.getTextColor(context);
				activeIconColor = textColor;
			}
		}
		else
		{
			activeIconColor = textColor;
		}
		// Without a toolbar theme the inactive color equals the active one.
		inactiveIconColor = activeIconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeIconColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeIconColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeIconColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}		
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeIconColor);
		}
	}
	/**
	 * Saves the list's scroll position and the playlist's state each time the screen leaves the
	 * foreground. retainingConfig is cleared after that save.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	@Override protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Saves the track info fields, lookup state and control flags that onCreate reads back under
	 * the same keys.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it shows; otherwise no offset
		// is written and a restore reads 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// Written even when null; onCreate then restores null.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override protected void onUserLeaveHint()
	{
	}
	/**
	 * Stops all work tied to the visible screen. An expandable playlist is saved unless the
	 * manager is busy with it. The cache sync is cancelled, both services are unbound, the
	 * receivers are removed, blinking stops, and cached views are dropped so they are looked up
	 * again.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		// Saving while the manager is saving or expanding is skipped.
		if (playlistExpandable)
		{
			if (!Audio520154_PlaylistManager.isSavingOrExpanding(this)) // save now
			{
				savePlaylistToFile();
			}
		}
		// Cancelling prevents onPostExecute from touching the list after the screen is stopped.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still waiting for its connection, or one whose service disconnected, is released
		// too. serviceBinding is cleared, so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			// After unbinding, serviceBound and serviceBinding are both false, so onStart binds
			// anew.
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The paused time stops blinking while the screen is stopped; onServiceConnected starts it
		// again.
		stopBlinking();
		// Dropping these views makes setTrackTitle and updatePlayerControls look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * A running metadata task is cancelled so its callback does not reach a destroyed screen.
	 */
	@Override protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Dialog 2 shows the track info; dialog 3 is an indeterminate progress dialog shown while the
	 * info is fetched. Its contents are filled or started in onPrepareDialog.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		if (id == 2) // track info
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// OK and cancel both end the lookup, clearing showingTrackInfo and releasing the
			// orientation.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
					endTrackInfoLookup();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
					endTrackInfoLookup();
				}
			});

			return builder.create();
		}
		else if (id == 3) // loading track info
		{
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					// A cancel with no running task does nothing here; removeDialog(3) is called
					// only when a task was cancelled.
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return pDialog;
		}
		return super.onCreateDialog(id);
	}
	/**
	 * For dialog 2, fills each section and hides it when its text is empty. For dialog 3, starts
	 * the lookup for gettingTrackInfo, since each preparation of dialog 3 begins a new fetch.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Views are filled only while showingTrackInfo is true; otherwise the dialog keeps
			// what it showed before.
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null)
				{
					trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeaderLayout = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream stats and description follow one pattern: heading,
				// divider line and text are made visible together when the text is non-empty, and
				// all three are set to GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeaderLayout != null)
					{
						artistHeaderLayout.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoArtistView != null)
					{
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeaderLayout != null)
					{
						artistHeaderLayout.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (trackInfoArtistView != null)
					{
						trackInfoArtistView.setVisibility(View.GONE);
					}
				}

				View albumHeaderLayout = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeaderLayout != null)
					{
						albumHeaderLayout.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoAlbumView != null)
					{
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeaderLayout != null)
					{
						albumHeaderLayout.setVisibility(View.GONE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumView != null)
					{
						trackInfoAlbumView.setVisibility(View.GONE);
					}
				}

				View yearHeaderLayout = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeaderLayout != null)
					{
						yearHeaderLayout.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearView != null)
					{
						trackInfoYearView.setText(trackInfoYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeaderLayout != null)
					{
						yearHeaderLayout.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (trackInfoYearView != null)
					{
						trackInfoYearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeaderLayout != null)
					{
						shoutcastHeaderLayout.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastView != null)
					{
						trackInfoShoutcastView.setText(trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeaderLayout != null)
					{
						shoutcastHeaderLayout.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastView != null)
					{
						trackInfoShoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderLayout = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeaderLayout != null)
					{
						descriptionHeaderLayout.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionView != null)
					{
						trackInfoDescriptionView.setText(trackInfoDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only for a shown description,
						// because the ScrollView can only move once that text is laid out.
						final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null)
						{
							// Posting runs the scroll after the current layout pass; a scrollTo
							// before the dialog's layout would not move the view.
							trackInfoScrollView.post(new Runnable() {
								@Override public void run() {
									trackInfoScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeaderLayout != null)
					{
						descriptionHeaderLayout.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionView != null)
					{
						trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Copied to a local variable, because the branches below set or clear the field.
			AudioItem track = gettingTrackInfo;

			if (track != null)
			{
				// A live stream is looked up remotely unless its url equals lastBadHtml; in that
				// case the dialog opens at once with empty stats.
				if (track.type.isLiveStream())
				{
					if (isNewMetadata(track.uri))
					{
						gettingTrackInfo = track;
						Audio520154_StreamInfoCallback listener = new Audio520154_StreamInfoCallback(this, track);
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						metadataTask = remoteTask;
						remoteTask.execute(track.uri);
					}
					else
					{
						// Opens the dialog through showTrackInfo with the empty sentinel, so no
						// stats block is added.
						showTrackInfo(track, StreamStats.empty());
					}
				}
				else
				{
					gettingTrackInfo = track;
					Audio520154_TrackInfoCallback listener = new Audio520154_TrackInfoCallback(this, track);

					// Non-stream tracks are read from an asset file descriptor or from a file path
					// by matching tasks; either way the callback gets the result.
					if (track.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						metadataTask = infoTask;
						try
						{
							String assetFileName = track.uri;
							// An asset url is relative to the playlist folder. A folder "music"
							// and url "a.mp3" open "music/a.mp3".
							// A screen recreated during a lookup may not have its playlist
							// back yet; the folder is then the id expandPlaylist gives it.
							String folder = playlist != null ? playlist.folder
									: "Audio520154/playlist_959503_245788_520154";

							// An empty folder leaves the uri unchanged.
							if (folder != null && !"".equals(folder))
							{
								assetFileName = folder + "/" + assetFileName;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor, for example when it is stored compressed;
							// the catch then shows the item's own info.
							AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
							infoTask.execute(assetFd);
						}
						catch (IOException e)
						{
							// The lookup is cleared before posting the fallback display, so a
							// later cancel finds no task.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Audio520154_ItemInfoDisplay(this, track));
							}
						}
					}
					else
					{
						// The uri is passed as the file path for the task.
						FileInfoTask fileTask = new FileInfoTask(listener);
						metadataTask = fileTask;
						fileTask.execute(track.uri);
					}
				}
			}
			else
			{
				// With no item to look up, an error toast is posted instead of starting a task.
				if (mainHandler != null)
				{
					mainHandler.post(new Audio520154_TrackInfoErrorToast(this));
				}
			}
		}
	}
	/**
	 * Example: lastBadHtml "u" and url "v" give true; url "u" or a null url give false.
	 */
	private boolean isNewMetadata(String url)
	{
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Writes the first fully visible row as "listIndex" and, when a playlist exists, its player
	 * state and current index, to this activity's private preferences. Nothing is written when the
	 * layout manager is missing.
	 */
	private void savePlaybackState()
	{
		int firstItem = 0;
		if (layoutManager != null)
		{
			// NO_POSITION, for example in an empty list, is stored as 0.
			firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}
			android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				android.content.SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}
	/**
	 * One Toast is reused, so quick mode changes replace its text rather than queueing several
	 * toasts. Null or empty text shows nothing.
	 */
	private void showToast(String status)
	{
		if (status != null && status.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(status);
				toast.show();
			}
		}
	}
	/**
	 * The same listener serves both buttons; its which argument tells positive from negative.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Handles the control bar buttons. Play, pause and stop need the bound service. Previous and
	 * next go to the service when it plays this playlist; otherwise they only move this playlist's
	 * current index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();

		if (id == R.id.play) // play
		{
			if (audioService != null)
			{
				// Play hands this screen's playlist to the service first, so the index refers to
				// these tracks.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Without a playlist, index 0 is sent.
				int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist()) // this playlist is playing
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				// Moving the index without the service changes only which row is marked; nothing
				// plays.
				if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist()) // this playlist is playing
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
			}
		}
	}
	/**
	 * Makes sure the storage permission is granted, then sets the track as the given sound type.
	 * The request code equals the type, so onRequestPermissionsResult maps code 1, 2 or 3 back to
	 * ringtone, notification or alarm.
	 */
	private void requestStoragePermission(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingPermissionTrack = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);

		// When a rationale is due, the user confirms first and the system request is made only
		// from the positive button; negative or cancel clears the pending request.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String permissionMessage = getString(R.string.file_save_permission_request);
				android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is taken from pendingRequestCode, which holds
								// this call's type unless another request replaced it while the
								// dialog was open.
								ActivityCompat.requestPermissions(Audio520154.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(permissionMessage, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else // already granted
		{
			// Already granted: the sound is set at once and the pending request is cleared, since
			// no callback will follow.
			switch (type)
			{
				case 1:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
			return;
		}
	}
	/**
	 * Asks the user to allow system settings changes. On confirmation the system screen opens with
	 * request code 50, and onActivityResult continues with the storage permission if access was
	 * given.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		this.pendingRequestCode = type;
		this.pendingPermissionTrack = trackIndex;
		String permissionMessage = getString(R.string.write_settings_permission_request);
		android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package: data uri opens the settings page for this app only.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.soldeno.sabyan.gambus"));
						Audio520154.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(permissionMessage, listener, cancelListener);
	}
	
	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a
	 * request is pending, the chain continues; otherwise the pending request is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		if (requestCode == 50) // write settings
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingPermissionTrack);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, data);
	}
	
	/**
	 * Codes 1 to 3 come from requestStoragePermission. Permission granted sets the pending track
	 * as the matching sound; a denial or an empty result does nothing.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared for every code, including codes handed to the superclass, so one permission
		// answer never serves a later request.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Before Android 6.0 (API 23) apps need no special access to write system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	/**
	 * Reports true unless the telephony service exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as having a phone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		return true;
	}
	/**
	 * Checks in order: external storage is mounted, the playlist and index give an item, the item
	 * is not a live stream, and a ringtone needs a phone radio. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type. Each failed check shows its own
	 * toast.
	 */
	private void setTrackAsSound(int index, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();

		// Any state other than MEDIA_MOUNTED, including read-only, stops here.
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The folder is passed so the service can find asset tracks, whose uri is
						// relative to it.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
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
	 * Maps the three RingtoneManager types to labels for messages. Any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getTypeLabel(int type)
	{
		int resId = R.string.ringtone;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}
	/**
	 * Applies the mode to the service and to this playlist, updates the icon and stores it under
	 * "REPEAT_MODE", so getRepeatMode returns it from then on. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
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
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	/**
	 * Applies the mode to this playlist and to the service's, updates the icon and stores it under
	 * "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// Turning shuffle on reorders the tracks at once; turning it off only changes the
			// mode, leaving the current order.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service's playlist is shuffled only when its order differs from this one's; when
			// both share an instance, the shuffle above already applied and a second would reorder
			// it again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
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
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	/**
	 * Off and unknown modes restore the plain icon in the inactive color; SHUFFLE only recolors,
	 * keeping the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = ((ImageButton)findViewById(R.id.indicator_shuffle));

		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and unknown modes use the plain icon in the
	 * inactive color, and ALL_TRACKS uses it in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = ((ImageView)findViewById(R.id.indicator_repeat));

		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * The view is looked up lazily and cached for later calls.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	/**
	 * Brings the cache service's records in line with the files on disk and with what the player
	 * is doing, for every track of the owner's playlist. It runs on a background thread, returns
	 * whether any record changed, and on change redraws the owner's list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads the owner's playlist and services through it.
		 */
		Audio520154 owner;

		@Override protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			Playlist playlist = owner.playlist;

			if (playlist != null && owner.audioCacheService != null)
			{
				// Connectivity is read once per run; the file checks below happen only on Wi-Fi.
				boolean isWifi = ConnectivityUtils.isWifiConnected();
				boolean isOnline = ConnectivityUtils.isNetworkAvailable();

				if (owner.audioService != null)
				{
					// When the service plays another playlist, the current item is the empty item,
					// so isSameTrack matches no track of this playlist.
					boolean alreadySelected = playlist.matches(owner.audioService.getPlaylist());
					AudioItem selectedItem = (alreadySelected ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemUrl = item.uri;
							boolean isCurrentItem = item.isSameTrack(selectedItem);
							boolean isCached = owner.audioCacheService.hasItem(itemUrl);

							if (isCached)
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);

								// A persistent record needs its file on disk. Off Wi-Fi the file
								// is not checked, fileExists stays false and the record loses its
								// persistent flag.
								if (cacheItem.persistent)
								{
									boolean fileExists = false;

									if (isWifi)
									{
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (fileExists == false) // item not downloaded
									{
										owner.audioCacheService.setItemPersistent(itemUrl, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded, non-persistent record becomes persistent when
									// its file exists and goes back to NONE otherwise; either way
									// the list is redrawn.
									boolean fileExists = false;

									if (isWifi)
									{
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (fileExists == true)
									{
										owner.audioCacheService.setItemPersistent(itemUrl, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;

								// A queued remote track that is not a live stream starts
								// downloading once the device is online.
								if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										owner.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
								{
									// A record left as playing or streaming for a track the
									// service is not on is marked STOPPED.
									if (!alreadySelected || !isCurrentItem)
									{
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// and PAUSED while paused; a stopped player leaves its record
							// unchanged.
							if (alreadySelected && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else // no playback service: only check the persisted files
				{
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemUrl = item.uri;

							if (owner.audioCacheService.hasItem(itemUrl))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);

								if (cacheItem.persistent)
								{
									boolean fileExists = false;

									if (isWifi)
									{
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (fileExists == false) // item not downloaded
									{
										owner.audioCacheService.setItemPersistent(itemUrl, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (isWifi)
									{
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
									}
									if (fileExists == true)
									{
										owner.audioCacheService.setItemPersistent(itemUrl, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService cacheService = owner.audioCacheService;
				}
			}
			return Boolean.valueOf(modified);
		}

		@Override protected final void onCancelled()
		{
		}
		/**
		 * The list is redrawn only for an uncancelled run that changed something; onStop's cancel
		 * keeps this from touching a stopped screen.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;

			if (!isCancelled() && modified)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Uses matches rather than identity, so a separately loaded copy of the same playlist counts
	 * as playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	/**
	 * Brings the control bar in line with the service. When the service plays this playlist, the
	 * seek bar is enabled and set to the duration and position, and the time texts and buttons are
	 * updated. Otherwise the bar is disabled and reset, the title becomes no_track, and the list
	 * is redrawn.
	 */
	private void updatePlayerControls()
	{
		// Looked up on every call, because onStop drops the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				// The service's text is used only when no title is shown yet or the title is the
				// no_track placeholder, so a restored title is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String currentTime = "0:00";

				// -1 means the service has no position; the bar and the time text then show 0.
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);

				int duration = audioService.getDuration();
				String totalTime = "0:00";
				if (duration != -1)
				{
					totalTime = TimeFormatter.format(duration);
				}
				setTotalTime(totalTime);

				// progressUpdater is scheduled only while playing; it keeps rescheduling itself
				// every second.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is set again on each call; only user drags seek the service, and the
			// time text follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// The time text updates even when the service plays another playlist, but
						// seeking happens only for this one.
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						String currentTime = TimeFormatter.format(progress);
						setCurrentTime(currentTime);
					}
				}
				@Override public void onStartTrackingTouch(SeekBar seekbar) {}
				@Override public void onStopTrackingTouch(SeekBar seekbar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// The list is redrawn so no row stays marked as playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Stores the text in statusText before the view lookup, so the value survives when the view is
	 * absent.
	 */
	private void setTrackTitle(String text) 
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	/**
	 * The pause button shows only while playing this playlist, and the play button shows
	 * otherwise, so exactly one of them is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) 
	{
		boolean matchesPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) 
		{
			if (matchesPlaylist) 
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) 
		{
			if (matchesPlaylist) 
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
		// The time text is made visible again, because the timer may have stopped while it was
		// hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads
	 * PlaylistManagerReceiver to call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.action.LOAD", null, this, Audio520154_PlaylistManager.class);
		loadIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", "Audio520154_playlist.json");
		// A max age of 0 comes from onCreate while the track info dialog or a lookup is active;
		// otherwise a day in milliseconds is used.
		loadIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	// updates the seek bar and the current time every second while playing
	private final Runnable progressUpdater = new Runnable()
	{
		// Stops rescheduling once the service stops playing or the seek bar is dropped in onStop;
		// updatePlayerControls starts it again.
		@Override public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					// A position of -1 is passed to the seek bar, which keeps progress within its
					// range, so the bar shows its start along with "0:00".
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) 
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Builds the options menu. The share item is shown as an action with an icon or removed,
	 * depending on showShareAction. The refresh item is kept only when needRefreshAction is set,
	 * and a spinner requested before the menu existed starts now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is what updateRefreshAction and stopRefreshProgress act on; it is null
		// when refresh is not offered.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument superclass method finishes the menu; its result is returned.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Sends the playlist to the manager to save under "Audio520154_playlist.json".
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.action.SAVE", null, this, Audio520154_PlaylistManager.class);
		saveIntent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", "Audio520154_playlist.json");
		// The playlist is handed over through the manager's static slot before the service is
		// started, because the SAVE intent carries only the file name.
		Audio520154_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Each tick flips the current time's visibility; it is started while paused and stopped by
	 * stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Shows the playlist in the list, restores the scroll position, then runs any pending auto
	 * play. The adapter is created once and later only given the new playlist.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520154));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// "listIndex" is the first visible row saved by savePlaybackState.
		android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		int firstVisibleTrack = 0;

		if (preferences != null)
		{
			firstVisibleTrack = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleTrack);
			}
		}
		
		// Auto play needs both a playlist and a service; otherwise the request stays pending for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());

				// Auto play starts only if the service is stopped, or is paused on another
				// playlist. Otherwise the service keeps what it is doing, but the requested index
				// is still consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) // this handles auto play
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				// Same rule as the indexed case above, starting at track 0.
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) // this handles auto play
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, unlike getPreferences, which
	 * keeps the scroll and player state private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.soldeno.sabyan.gambus.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws for a name that is not a RepeatMode
	 * and never returns null, so the fallback to the playlist or service mode runs only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			repeatMode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
		}
		return repeatMode;
	}
	/**
	 * Same rule as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL; for example, a
	 * stored "SHUFFLE" yields SHUFFLE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			shuffleMode = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
		}
		return shuffleMode;
	}
	/**
	 * Makes the track at index current and asks the service to play it. Nothing is sent unless the
	 * adapter has an item at that index and the service reference is set.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The adapter is the one refreshTrackList created; the list must already have it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;

		if (adapter != null)
		{
			track = (AudioItem)adapter.getItem(index);
		}

		// The service gets this playlist first, so the index in the PLAY intent refers to these
		// tracks.
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.soldeno.sabyan.gambus.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// When the service is not bound, binding with the PLAY intent connects it, and
			// onServiceConnected then updates the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}
	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. The finished playlist arrives with PLAYLIST_EXPANDED; an ERROR_EXPANDING status
	 * stops the spinner instead.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520154_PlaylistManager.class);
		// The expander sets only the id, origin, modes and manager class; the tracks are added by
		// the manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio520154/playlist_959503_245788_520154";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistManagerClass = getClass().getName();
		// The shell playlist goes through the manager's static slot, because the intent carries
		// only resource ids and the file name.
		Audio520154_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520154_track_files);
		intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520154_track_titles);
		intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520154_track_descriptions);
		intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520154_track_types);
		intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME", "Audio520154_playlist.json");
		intent.putExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner now, or marks it for onCreateOptionsMenu when the menu item
		// does not exist yet.
		updateRefreshAction();
	}
	private void updateRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// progressRunning is true only when no item could be expanded, so onCreateOptionsMenu
		// expands it later.
		progressRunning = (refreshMenuItem == null);
	}
	/**
	 * Collapses the spinner if it is showing and clears the deferred request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}
	// keeps the given playlist's position and state in line with the one the audio service plays
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens. Without a service playlist the new
		// one is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.sync();

				// When the service holds another instance, its position is carried over only if
				// that playlist matches the new one; otherwise this method returns without giving
				// the service the new playlist.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only when its item equals the service's
					// current item; otherwise the current item is searched in the new playlist,
					// first as an item and then by uri. Example: the item at index 3 differs, and
					// the uri is found at 5, so the new playlist starts at 5.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's position unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player state, so the rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces this screen's playlist
	 * with the stored modes and is synced with the service; a missing one triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver // listen for playlist manager broadcasts
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();

			if ("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Worked out before the playlist is replaced: the service has no playlist, or
				// holds one matching the screen's current playlist.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromFile = Audio520154_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null)
				{
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back at once; an expanded one is not, because
					// the EXPAND intent already asks to save after expanding.
					savePlaylistToFile();

					// The service gets the new instance only when it had none or already held this
					// playlist, so playback of another playlist is not replaced.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();

					// A service already paused on this playlist gets the blinking time display
					// back.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// The manager could not provide a stored playlist, so it is rebuilt from
				// resources.
				expandPlaylist();
			}
			else if ("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromFile = Audio520154_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null)
				{
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				final String statusStr = intent.getStringExtra("com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					// The status extra must name a PlaylistStatus. Only ERROR_EXPANDING
					// needs action, because it must stop the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * Set when the cache service connects and cleared in onStop, after cancelling.
	 */
	private CacheSyncTask cacheTask;
	public class SetRingtoneReceiver extends BroadcastReceiver // listen for ringtone service broadcasts
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();

			if (!"com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.soldeno.sabyan.gambus.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Keeps the control bar in line with AudioService broadcasts. Every broadcast is ignored
	 * unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver // listen for audio service messages
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist()) // another playlist is selected
			{
				return;
			}

			if ("com.soldeno.sabyan.gambus.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String stateStr = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.STATE");
				intent.getIntExtra("com.soldeno.sabyan.gambus.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlayerState constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

				switch (state)
				{
					// Preparing shows the pause button and a zero time display, with no blinking,
					// until playback begins.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and starts the blinking time display.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
					// Stopped resets the seek bar and time and blanks the title, unless it already
					// shows the no_track placeholder.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				// After any state change the list is redrawn, so each row shows its current play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.soldeno.sabyan.gambus.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// Updates only when the seek bar exists; onStop drops it, and updatePlayerControls
				// looks it up again.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.soldeno.sabyan.gambus.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.soldeno.sabyan.gambus.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				// An empty text shows the no_track placeholder. A real text received after the
				// player stopped is blanked, unless the title already shows the placeholder.
				String nowPlayingText = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else // has status
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) // blank out after stop
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.soldeno.sabyan.gambus.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.soldeno.sabyan.gambus.broadcast.ERROR".equals(intentAction))
			{
				// The error message replaces the track title; a broadcast without a message leaves
				// the title as it is.
				String errorMessage = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
