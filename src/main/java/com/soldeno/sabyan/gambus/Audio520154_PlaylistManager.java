/*
 * Loads a playlist from a file, expands the current playlist with tracks from four string-array
 * resources, and saves a playlist, one queued intent at a time on the IntentService worker thread.
 * Each step writes its status to SharedPreferences, so other components can poll it through
 * readStatus and its helpers, and reports the outcome as a local broadcast whose action is the
 * prefix plus a short name. The static currentPlaylist is shared state: LOAD and EXPAND replace
 * it, while EXPAND and SAVE read it, so those two need a playlist loaded or set first. CANCEL is
 * caught in onStartCommand on the main thread, where it flags and cancels the running work and
 * stops the service.
 */
package com.soldeno.sabyan.gambus;

import android.annotation.SuppressLint;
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

@SuppressWarnings("WeakerAccess")
@SuppressLint("CommitPrefEdits")
public class Audio520154_PlaylistManager extends IntentService {

	/**
	 * Names the SharedPreferences file that holds the status and is also the base of every action
	 * and broadcast name.
	 */
	private static final String preferencePrefix = "com.soldeno.sabyan.gambus.Audio520154.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name.
	 */
	private static final String STATUSKEY = "STATUS";

	private static final String LOAD = "action.LOAD";
	private static final String EXPAND = "action.EXPAND";
	private static final String SAVE = "action.SAVE";
	private static final String CANCEL = "action.CANCEL";

	private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Static, so it outlives each service instance while the process lives and is reachable from
	 * callers without a running service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by CANCEL and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the reader or writer of the current load or save so a cancel can set its saveMode to
	 * CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager broadcastManager;


	public Audio520154_PlaylistManager() {
		super("Audio520154_PlaylistManager");
	}


	/**
	 * Actions and broadcasts are this prefix plus their short name, e.g.
	 * "com.soldeno.sabyan.gambus.Audio520154.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return preferencePrefix + ".";
	}


	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Puts a max age of 0, which loadPlaylist treats as accepting any age; an intent without this
	 * extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + LOAD, null, context, Audio520154_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}


	/**
	 * Returns the loaded playlist or null, leaving the reason in status as FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING; on success AudioService is told before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		//noinspection ConstantConditions
		if (loader != null) {
			try {

				// Taken before the read starts, so elapsed is measured from the start of the load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null; a failed read sets ERROR_LOADING. The caller sorts out cancelled
				// from not loaded.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				final long elapsed = now - loader.timestamp;
				// A maxAgeMillis of zero or less accepts any age. A timestamp in the future gives a
				// negative elapsed and counts as stale. For example, with maxAgeMillis 86400000 and a
				// file written two days ago, elapsed is 172800000, so the status is STALE and null
				// is returned.
				if ((maxAgeMillis <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMillis))) {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
	 * error broadcast, as does an IOException; only a successful save returns early after sending
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			//noinspection ConstantConditions
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached by invalid input or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Gives UNKNOWN when the key has never been written; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(preferencePrefix,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUSKEY)) {
				final String prefStatus = preferences.getString(STATUSKEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(prefStatus);
			}

		}

		return result;
	}


	/**
	 * These helpers read the persisted value, so they show the last status written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	// write to the SharedPreferences
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(preferencePrefix, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUSKEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * The status extra is taken from the field, so callers call setStatus before this; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());

		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; the broadcast paths depend on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// A load in progress is marked cancelled, but not while the status is SAVING, so a save
		// under way is left to finish; a running or pending expansion is cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once without creating a loader.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested first, so a load that returned null because it was
					// cancelled reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers of PLAYLIST_LOADED get this
							// playlist from getCurrentPlaylist.
							currentPlaylist = result;
							loadedIntent.putExtra(FILENAME_EXTRA, filename);
							loadedIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((getActionPrefix() + EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// A local copy, so a setCurrentPlaylist call from another thread cannot change the
				// playlist partway through the expansion.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id must name a string-array resource; a missing extra leaves 0.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(saveFilename)) && intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING_EXTRA, false));

					// Checked before any resource is read, so a cancelled service does no
					// expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						final Resources resources = getResources();
						//noinspection ConstantConditions
						if (resources != null) {
							this.expander = new Playlist.Builder(playlist.id, playlist.name);
							//noinspection ConstantConditions
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the id, name, folder, modes and player state of the
								// current one and gets the tracks from the four resource arrays.
								this.expander.folder = playlist.folder;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.playerState = playlist.playerState;
								result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// currentPlaylist and the broadcast goes out.
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							currentPlaylist = result;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING status
						// replaces EXPANDED in the preferences.
						if (saveAfterExpanding) {
							savePlaylist(result, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + SAVE).equals(action)) {
				// A null currentPlaylist or filename makes savePlaylist end in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Only CANCEL is acted on here; every intent, CANCEL included, is still passed to
			// super and so queued, and the worker ignores CANCEL.
			if ((getActionPrefix() + CANCEL).equals(action)) {
				// handled on the main thread so that a load or save in progress on the worker
				// thread cannot block the cancellation
				cancelled = true;
				if (loader != null) {
					loader.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
