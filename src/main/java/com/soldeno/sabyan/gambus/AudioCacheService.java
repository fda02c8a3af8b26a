/*
 * Keeps the per-playlist map of downloaded audio files, which other components reach through a
 * binder or start commands, and coordinates helper services through in-process broadcasts. A
 * static registry links playlist filenames to their maps, so the loader, the saver and the
 * playback lookup in getCachedFile can share maps by name. Downloads start in requestDownload,
 * which raises a counter, puts the service in the foreground and starts FileDownloader. The
 * receivers update item status, the pending set and that counter from the downloader and updater
 * outcomes. When the counter reaches zero the map is saved if it changed after the last completed
 * save, and the service leaves the foreground. selectFile switches playlists by saving the old map
 * and loading the new one, and loader and saver replies finish that work.
 */
package com.soldeno.sabyan.gambus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Shared by every instance and by the static helpers. It is created on the first registerCache
	 * call with a non-empty filename, so until then getCache and getCachedFile find nothing.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// Links a map to a filename, or unlinks the filename when map is null
	public static void registerCache(String filename, AudioCacheMap map)
	{
		// A null or empty filename is ignored, so the registry never holds an entry under an empty
		// name and an unselected playlist is never registered.
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if(cacheMaps != null)
			{
				if(map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null when the registry does not exist yet, when the name is empty or when nothing is
	 * registered under it. switchCache and the loader receiver read null as "no map for this
	 * playlist in memory".
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;

		if(filename != null && filename.length() > 0 && cacheMaps != null)
			cache = cacheMaps.get(filename);

		return cache;
	}

	// The file a registered map keeps for uri, or null: AudioService plays it instead of the uri.
	static String getCachedFile(String uri)
	{
		// Scans the registered maps in the hash map's iteration order and returns the first path
		// whose file exists on disk. If a uri is cached in two playlists, either path may win. An
		// entry whose file was removed is skipped, so the search moves on to the next map.
		if(uri != null && cacheMaps != null)
			for(AudioCacheMap map : cacheMaps.values())
				if(map.isCached(uri) && new File(map.getPath(uri)).exists())
					return map.getPath(uri);

		return null;
	}

	/**
	 * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so
	 * only receivers in the same process see them.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * The map of the current playlist. switchCache and the merge path replace it, and onDestroy
	 * sets it to null, which is why the binder methods check it before use.
	 */
	AudioCacheMap cache;

	/**
	 * An empty value means no playlist is selected. selectFile then merges the entries held so far
	 * into the first playlist chosen.
	 */
	private String currentFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the save in flight. startSaving refuses a second save under the same name while
	 * this is set, and the saver receiver ignores replies for any other name.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Filename of the load in flight. startLoading skips a filename equal to this, and the loader
	 * receiver clears it when a load finishes, is cancelled or fails.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Uris whose download this service started or saw reported as DOWNLOADING. The set is set to
	 * null whenever it becomes empty, so isPendingDownload only needs a null check to answer
	 * false.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of started downloads with no end event yet. The service stays in the foreground while
	 * it is above zero, and every decrement site clamps it back to zero.
	 */
	private int activeDownloads;
	/**
	 * Time of the last status change or merge. It is compared with lastSavedTime to decide whether
	 * a save is due.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	/**
	 * Start time of the save in flight. It becomes lastSavedTime only when that save reports
	 * SAVED.
	 */
	private long savingTime;
	/**
	 * When non-empty, finishing, cancelling or failing the current save starts a load of this
	 * filename and then clears it.
	 */
	private String queuedFilename = "";

	/**
	 * Handles the outcome of AudioCacheSaver. Each branch first checks that the reply names the
	 * save in flight, so a late reply from another save cannot clear savingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();

			if("com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.SAVED".equals(actionName))
			{
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename))
				{
					// Marks everything up to the save's start as saved. For example, modified at 1000
					// and a save started at 1500 means no save is due; a status change at 1600, even
					// while that save still runs, makes one due again.
					lastSavedTime = savingTime;

					// Broadcast save
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.soldeno.sabyan.gambus.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saveIntent);

					// Cleared so a later startSaving for the same filename is accepted again.
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.CANCELLED".equals(actionName))
			{
				// A cancelled save leaves lastSavedTime unchanged, so its changes still count as
				// unsaved and the next saveIfChanged retries them. Listeners get the same
				// CANCELLED broadcast that a cancelled load produces.
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename))
				{
					// Broadcast the cancellation
					broadcastLoadCancelled(filename);

					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.ERROR".equals(actionName))
			{
				// A failed save also leaves lastSavedTime unchanged. Listeners only get the
				// generic error broadcast, without the filename.
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename))
				{
					// Broadcast that an error occurred
					broadcastError();

					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies in two modes. A plain load of the current playlist switches
	 * to the loaded map. A MERGE_AND_DELETE load, started by mergeCache, folds another playlist's
	 * map into the current one and removes that playlist.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();

			if("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.LOADED".equals(actionName))
			{
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				if(filename != null && filename.length() > 0)
				{
					boolean merged = false;

					if(intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.MERGE_AND_DELETE", false))
					{
						// A merge load of the current playlist itself is ignored, because it would
						// merge the map into itself and then delete its own file.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// Only a map found in the registry under this filename can be merged.
							// If there is none, merged stays false and no LOADED broadcast is
							// sent.
							AudioCacheMap newCache = getCache(filename);

							if(newCache != null)
							{
								merged = true;

								// The loaded map takes over the service's listeners before it
								// becomes current, so its later status changes and deletions reach
								// this service.
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;

								if(newCache != cache && cache != null)
									newCache.mergeFrom(cache);

								cache = newCache;

								// Re-registered under the current playlist's name, so getCache and
								// getCachedFile resolve that name to the merged map. If no
								// playlist is selected, registerCache ignores the empty name.
								registerCache(currentFilename, cache);

								// Delete cache file
								final File cacheFile = getFileStreamPath(filename);
								final String cacheFilePath = cacheFile.getAbsolutePath();

								if(cacheFile.exists())
								{
									// The delete result is not used. The playlist is treated as
									// gone whether or not its file could be removed.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback()
									{
										@Override
										public void onResult(boolean deleted)
										{

										}
									});
									task.execute(cacheFilePath);
								}

								// Sets a flag that persists across runs, so isNotFound makes later
								// mergeCache calls skip this filename; unregistering also drops
								// the map from playback lookups.
								markNotFound(AudioCacheService.this, filename);

								registerCache(filename, null);
							}
						}

						if(merged)
						{
							// Marks the merged map as changed, so the next saveIfChanged writes it
							// under the current playlist's name.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename))
					{
						// Reached only when the loaded file is still the current playlist. A reply
						// for a playlist already switched away from is dropped. switchCache picks
						// up the map registered under filename and merges the in-memory entries
						// into it when it is a different map.
						switchCache(filename, true);

						if(filename.equals(queuedFilename))
							queuedFilename = "";

						lastModifiedTime = System.currentTimeMillis();

						// Broadcast loaded
						broadcastLoaded(filename);

						// Cleared last, so a later startLoading for this filename is accepted
						// again.
						loadingFilename = "";
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.CANCELLED".equals(actionName))
			{
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				// Only the load in flight is reported as cancelled. Merge loads never set
				// loadingFilename, so their cancellations are silent.
				if(filename != null && filename.equals(loadingFilename))
				{
					// Broadcast that loading was cancelled
					broadcastLoadCancelled(filename);

					loadingFilename = "";
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(actionName))
			{
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				// In merge mode a missing file only records the not-found flag, with no error
				// broadcast, so the merge is skipped from then on.
				if(intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFilename))
				{
					// Broadcast that an error has occurred
					broadcastError();

					loadingFilename = "";
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.ERROR".equals(actionName))
			{
				String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

				// Errors during merge loads are dropped silently. Only a failure of the tracked
				// plain load is reported and clears loadingFilename.
				if(!intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.MERGE_AND_DELETE", false))
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						// Broadcast that an error occurred
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles outcomes of AudioCacheUpdater, which this service starts for downloads that finished
	 * under another playlist. Each outcome for a pending key ends one tracked download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();

			if("com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.SAVED".equals(actionName))
			{
				String key = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.KEY");

				if(key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.PATH");

					// The autoplay intent fires before any bookkeeping. A cancelled PendingIntent
					// is ignored, so playback just does not start.
					if(intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// The pending intent is no longer valid
							}
						}
					}

					// Only keys this service tracks lower the counter. An untracked key still
					// produces the DOWNLOADED broadcast, so listeners hear of every saved
					// download.
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Broadcast that the download succeeded
						broadcastDownloaded(key, filePath);

						// Stop background download screen
						activeDownloads--;

						// Leaves the foreground once the last tracked download ends. For example,
						// with two downloads running the first end lowers the counter to 1 and
						// keeps the notification; the second lowers it to 0, saves if changed and
						// calls stopForeground(true), which also removes the notification.
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.CANCELLED".equals(actionName))
			{
				String key = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.KEY");

				// A cancelled update ends the tracked download without any broadcast to listeners.
				if(key != null && key.length() > 0 && isPendingDownload(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Stop background download screen
					activeDownloads--;

					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.ERROR".equals(actionName))
			{
				String key = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.KEY");

				// A failed update likewise only ends the tracked download, with no error
				// broadcast.
				if(key != null && key.length() > 0 && isPendingDownload(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Stop background download screen
					activeDownloads--;

					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast counts as this playlist's when its
	 * AUDIO_CACHE_FILENAME equals the current filename; otherwise it is accepted only if the
	 * current map already has an entry for the uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();

			boolean matchesCurrentPlaylist = false;

			String intentFilename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.AUDIO_CACHE_FILENAME");

			if(intentFilename != null && intentFilename.equals(currentFilename))
				matchesCurrentPlaylist = true;

			if("com.soldeno.sabyan.gambus.FileDownloader.broadcast.DOWNLOADING".equals(actionName))
			{
				String fromUri = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI");

				// The uri is added to the pending set here as well as in requestDownload, so
				// downloads started elsewhere for this playlist also end with a counter decrement.
				// Adding a uri already in the set changes nothing.
				if(fromUri != null && fromUri.length() > 0 && (matchesCurrentPlaylist || cache.hasEntry(fromUri)))
				{
					String filePath = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// Store the uris that are currently downloading
					addPendingDownload(fromUri);

					// Broadcast that the download is now in progress
					Intent downloadIntent = new Intent();
					downloadIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.DOWNLOADING");
					downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.soldeno.sabyan.gambus.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(downloadIntent);
				}
			}

			if("com.soldeno.sabyan.gambus.FileDownloader.broadcast.DOWNLOADED".equals(actionName))
			{
				String fromUri = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(matchesCurrentPlaylist || cache.hasEntry(fromUri))
					{
						String filePath = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.TO_PATH");

						// The item is made persistent before its status becomes DOWNLOADED, so the
						// status listener runs after the entry already counts as kept.
						cache.setPersistent(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if(intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT");

							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
									// The pending intent is no longer valid
								}
							}
						}

						// Worked out before the uri leaves the pending set, because
						// isPendingDownload would return false after the removal.
						boolean tracked = matchesCurrentPlaylist || isPendingDownload(fromUri);

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Broadcast that the download succeeded
						broadcastDownloaded(fromUri, filePath);

						if(tracked)
						{
							// Stop background download screen
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// A download tagged with another playlist is passed to AudioCacheUpdater, so
					// that playlist's saved map records the new file. This also runs when the
					// current map has an entry for the same uri. For example, with playlist A
					// current, a download started under B updates A's entry above and B's through
					// the updater.
					if(!matchesCurrentPlaylist)
					{
						String filePath = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.TO_PATH");

						// The updater needs all three values, so a broadcast missing the playlist
						// name, the uri or the path is not forwarded.
						if(intentFilename != null && !intentFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty())
						{
							Intent intentStartUpdate = new Intent("com.soldeno.sabyan.gambus.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);

							// Copies every extra of the downloader broadcast, including any
							// autoplay settings, then sets the playlist name, key and path
							// explicitly.
							if(intent != null)
								intentStartUpdate.putExtras(intent.getExtras());

							intentStartUpdate.putExtra("com.soldeno.sabyan.gambus.extra.AUDIO_CACHE_FILENAME", intentFilename);
							intentStartUpdate.putExtra("com.soldeno.sabyan.gambus.extra.KEY", fromUri);
							intentStartUpdate.putExtra("com.soldeno.sabyan.gambus.extra.PATH", filePath);

							ContextCompat.startForegroundService(AudioCacheService.this, intentStartUpdate);
						}
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.FileDownloader.broadcast.PROGRESS".equals(actionName))
			{
				String fromUri = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI");

				// Ignore this broadcast if it was intended for a different playlist
				if(fromUri != null && fromUri.length() > 0 && (matchesCurrentPlaylist || cache.hasEntry(fromUri)))
				{
					// Missing byte counts default to 0. Both longs are cast to int for the
					// notification's progress bar.
					long progressSize = intent.getLongExtra("com.soldeno.sabyan.gambus.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.soldeno.sabyan.gambus.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.TO_PATH");
					String fileName = "";

					if(filePath != null)
					{
						fileName = filePath;

						// Keeps only the last path segment for the notification text. For example,
						// "/data/files/song.mp3" becomes "song.mp3", and a path with no '/' such
						// as "C:\a\b.mp3" falls back to '\' and gives "b.mp3".
						int index = fileName.lastIndexOf('/');

						if(index < 0)
							index = fileName.lastIndexOf('\\');

						if(index >= 0)
							fileName = fileName.substring(index + 1);
					}

					// Posted under the same id that startForeground uses, so it updates the
					// foreground notification in place. The builder is shared, so this text and
					// progress stay on it until someone sets them again.
					Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalSize, (int)progressSize, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.soldeno.sabyan.gambus.FileDownloader.broadcast.CANCELLED".equals(actionName))
			{
				String fromUri = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0 && (matchesCurrentPlaylist || cache.hasEntry(fromUri)))
				{
					// The status becomes CANCELLED for any accepted uri. The counter only drops
					// for this playlist's downloads or pending uris.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					if(matchesCurrentPlaylist || isPendingDownload(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Stop background download screen
						activeDownloads--;

						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if("com.soldeno.sabyan.gambus.FileDownloader.broadcast.ERROR".equals(actionName))
			{
				String fromUri = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0 && (matchesCurrentPlaylist || cache.hasEntry(fromUri)))
				{
					// Mark the item as having an error
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					// A non-empty message is sent in the FILE extra of the ERROR broadcast.
					// Without one, the generic error with an empty FILE is sent.
					String errorMessage = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE");

					// Broadcast that an error occurred
					if(errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.soldeno.sabyan.gambus.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					// Ends the tracked download the same way a cancellation does, so an error
					// never leaves the service in the foreground.
					if(matchesCurrentPlaylist || isPendingDownload(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Given to every map this service uses. It turns a map's delete result into a DELETED
	 * broadcast or an ERROR broadcast carrying a formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(final String fromUri, final String filePath, boolean success)
		{
			if(success)
			{
				broadcastDeleted(fromUri, filePath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Attached to the current map. Every status change moves lastModifiedTime forward, which makes
	 * a save due, then broadcasts STATUS_CHANGE with the state's enum name and passes the change
	 * on to statusCallback when one is set.
	 */
	private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status)
		{
			lastModifiedTime = System.currentTimeMillis();

			Intent intentStatus = new Intent();
			intentStatus.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.STATUS_CHANGE");
			intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
			intentStatus.putExtra("com.soldeno.sabyan.gambus.extra.STATUS", status.name());
			intentStatus.putExtra("com.soldeno.sabyan.gambus.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intentStatus);

			if(statusCallback != null)
				statusCallback.onStatusChanged(fromUri, status);
		}
	};

	private AudioCacheInterface.StatusListener statusCallback;

	/**
	 * The map exists before onCreate, but it only gets its status listener in onCreate.
	 */
	public AudioCacheService()
	{
		currentFilename = "";
		cache = new AudioCacheMap(deleteListener);
	}

	/**
	 * Always saves the current map, whatever filename it is stored under.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	boolean isPendingDownload(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * Skips a filename that is already loading, so repeated requests start AudioCacheLoader only
	 * once. Clearing a matching queued filename keeps the saver receiver from loading it again.
	 */
	void startLoading(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.soldeno.sabyan.gambus.extra.FILENAME", filename);

			loadingFilename = filename;

			startService(intent);

			if(filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	private void startSaving(String filename, AudioCacheMap map)
	{
		// Refuses a second save of the same filename while one is in flight, and refuses an empty
		// name, so an unselected playlist is never saved.
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The intent carries only the filename, so the map is registered under that name
			// before the saver starts.
			registerCache(filename, map);
			intent.putExtra("com.soldeno.sabyan.gambus.extra.FILENAME", filename);

			savingFilename = filename;
			// Recorded as the start of this save. The saver receiver copies it into lastSavedTime,
			// so changes made while the save runs still count as unsaved.
			savingTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	private void saveIfChanged()
	{
		// Saves only when something changed after the start of the last completed save.
		if(hasUnsavedChanges())
		{
			startSaving(currentFilename, cache);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// The comparison is strict, so a change in the same millisecond as the save's start counts
		// as saved.
		return lastModifiedTime > lastSavedTime;
	}

	/**
	 * Stores a boolean under "notfound_" plus the filename in the "AudioCacheService" preferences,
	 * which isNotFound reads back. apply() updates the in-memory preferences at once and writes to
	 * disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * With no map registered under filename, a new empty map is registered and the loader started.
	 * When the loader's reply arrives, the receiver calls this again and finds the registered map.
	 * shouldMerge only applies when a different, already registered map is taken over.
	 */
	private void switchCache(String filename, boolean shouldMerge)
	{
		AudioCacheMap newCache = getCache(filename);

		if(newCache == null)
		{
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;

			registerCache(filename, cache);

			startLoading(filename);
		}
		else
		{
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			if(shouldMerge && cache != null && newCache != cache)
				newCache.mergeFrom(cache);

			cache = newCache;
		}

		currentFilename = filename;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is returned on each bind. onUnbind returning true asks the system to call
		// onRebind for later binds.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel id "audio_cache" matches the one getNotificationBuilder uses. Low importance
		// and no lights, vibration, badge or lock-screen display keep the download notification
		// quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing or shared EMPTY map is replaced, so the status listener below is never
		// attached to the shared instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);

		cache.statusListener = statusListener;

		// Create download receiver
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldeno.sabyan.gambus.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.soldeno.sabyan.gambus.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldeno.sabyan.gambus.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyan.gambus.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Create save receiver
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Resets the in-flight markers when the receivers are registered, so a new
				// instance starts with no save or load in progress.
				savingFilename = "";
			}
		}

		// Create loading receiver
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// Create updater receiver
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyan.gambus.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the final save, so the saver's reply and any late
		// downloader broadcasts no longer reach this instance.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFilename = "";
		}

		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFilename = "";
		}

		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a final save while the map is still set and registered. The saver only gets the
		// filename and looks the map up in the static registry.
		saveIfChanged();

		if(cache != null)
		{
			// The listeners are detached before the map is dropped, so a map still referenced from
			// the registry no longer calls back into this service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing here. START_NOT_STICKY means the system does not restart
		// the service with a null intent after killing it.
		String action = intent.getAction();

		if("com.soldeno.sabyan.gambus.AudioCache.action.START".equals(action))
		{
		}
		else if("com.soldeno.sabyan.gambus.AudioCache.action.SAVE_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

			// A missing or empty filename falls back to the current playlist. If neither is set,
			// startSaving or startLoading rejects the empty name.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			boolean shouldSave = true;

			// With ONLY_IF_CHANGED set, the save is skipped unless a change happened after the
			// start of the last completed save.
			if(intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.ONLY_IF_CHANGED", false))
				if(!hasUnsavedChanges())
					shouldSave = false;

			if(shouldSave)
				saveCache(filename);
		}
		else if("com.soldeno.sabyan.gambus.AudioCache.action.LOAD_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FILENAME");

			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			startLoading(filename);
		}
		else if("com.soldeno.sabyan.gambus.AudioCache.action.SET_ITEM".equals(action))
		{
		}
		else if("com.soldeno.sabyan.gambus.AudioCache.action.DOWNLOAD".equals(action))
		{
			String fromUri = intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI");

			// A missing AUTOPLAY_INTENT arrives as null, and requestDownload then starts the
			// download without one.
			requestDownload(fromUri, intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.OVERWRITE", false), intent.getBooleanExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", false), intent.getParcelableExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT"));
		}
		else if("com.soldeno.sabyan.gambus.AudioCache.action.DELETE".equals(action))
		{
			deleteFile(intent.getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	// Public binder functions

	@Override
	public void selectFile(String filename)
	{
		// The cases are: no map at all means switch; a different name with a playlist selected
		// means register and save the old map, then switch without merging; a different name with
		// no playlist selected means switch and merge the entries held so far; the same name means
		// nothing. For example, with "A" current, selecting "B" saves A and loads B.
		if(filename.length() > 0)
		{
			boolean mergeCurrentCache = false;
			boolean shouldSwitchCache = false;

			if(cache == null)
				shouldSwitchCache = true;

			else if(!filename.equals(currentFilename))
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					registerCache(currentFilename, cache);

					saveCache(currentFilename);

					shouldSwitchCache = true;
				}
				else
				{
					mergeCurrentCache = true;
					shouldSwitchCache = true;
				}
			}

			if(shouldSwitchCache)
				switchCache(filename, mergeCurrentCache);
		}
	}

	@Override
	public void mergeCache(String filename)
	{
		// Skips playlists flagged as not found and the current playlist. The loader's reply, in
		// MERGE_AND_DELETE mode, does the merge.
		if(filename.length() > 0 && !isNotFound(filename) && !filename.equals(currentFilename))
		{
			Intent intentLoad = new Intent(this, AudioCacheLoader.class);

			intentLoad.putExtra("com.soldeno.sabyan.gambus.extra.FILENAME", filename);
			intentLoad.putExtra("com.soldeno.sabyan.gambus.extra.MERGE_AND_DELETE", true);

			startService(intentLoad);
		}
	}

	boolean isNotFound(String filename)
	{
		boolean notFound = false;

		if(filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename, false);
		}

		return notFound;
	}

	@Override
	public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intentAutoplay)
	{
		boolean success = false;

		if(!isPendingDownload(fromUri))
		{
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();

			if(cache != null && fromUri != null && fromUri.length() > 0)
			{
				// If the item has already been downloaded, don't do it again
				if(!overwrite && cache.isCached(fromUri))
				{
					String filePath = cache.getPath(fromUri);
					if(new File(filePath).exists())
					{
						cache.setStatus(fromUri, CacheItem.CacheState.READY);

						// Broadcast that the file is already downloaded
						Intent alreadyIntent = new Intent();
						alreadyIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.ALREADY_IN_CACHE");
						alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", fromUri);
						alreadyIntent.putExtra("com.soldeno.sabyan.gambus.extra.TO_PATH", filePath);
						localBroadcastManager.sendBroadcast(alreadyIntent);

						success = true;
					}
				}

				// The counter rises and the foreground notification appears only when a download
				// is actually started.
				if(!success && NetworkUtils.isConnected())
				{
					// The counter rises and the service goes foreground only for a download that is
					// started. Each increment is matched by a later end event from the downloader or
					// updater.
					activeDownloads++;

					startForeground(R.id.audio_download_notification, notification);

					cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

					File cacheDirectory = new File(cache.getDirectory());
					// Creates the cache directory before the path is planned, so the downloader's
					// target folder exists.
					cacheDirectory.mkdirs();

					// Set the path that the cache plans to download the file to
					String cacheFilePath = cache.createPath(fromUri);
					cache.setPath(fromUri, cacheFilePath);

					// Submit download request
					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", fromUri);
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.TO_PATH", cache.getPath(fromUri));
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY", autoplay);
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.TIMESTAMP", System.currentTimeMillis());

					// Include the pending intent used for autoplay
					if(intentAutoplay != null)
						downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUTOPLAY_INTENT", intentAutoplay);

					// The downloader is always told not to overwrite. The overwrite argument only
					// decides whether the cached-file check above is skipped.
					downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.OVERWRITE", false);

					// Tells the downloader to reject an HTML response, such as an error page,
					// instead of saving it as audio.
					ArrayList<String> unacceptableDownloadMimeTypes = new ArrayList<>();
					unacceptableDownloadMimeTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra("com.soldeno.sabyan.gambus.extra.UNACCEPTABLE_MIME_TYPES", unacceptableDownloadMimeTypes);

					// Initiate the background download
					startService(downloaderIntent);

					addPendingDownload(fromUri);

					success = true;
				}
			}
		}
		else
		{
			// A uri already pending counts as success without sending a second request.
			success = true;
		}

		return success;
	}

	@Override
	public boolean downloadFile(String fromUri)
	{
		return requestDownload(fromUri, false, false, null);
	}

	@Override
	public void cancelDownload(String key)
	{
		// Only queued or downloading items get a cancel request. The status, pending set and
		// counter change later, when the downloader's CANCELLED broadcast arrives.
		if(cache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState downloadStatus = cache.getStatus(key);

			if(downloadStatus == CacheItem.CacheState.QUEUED || downloadStatus == CacheItem.CacheState.DOWNLOADING)
			{
				// Submit cancellation request
				Intent downloaderIntent = new Intent("com.soldeno.sabyan.gambus.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", key);
				downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.TIMESTAMP", System.currentTimeMillis());

				// Tell FileDownloader what playlist triggered the cancellation
				downloaderIntent.putExtra("com.soldeno.sabyan.gambus.extra.AUDIO_CACHE_FILENAME", currentFilename);

				// Request that the file download be aborted
				startService(downloaderIntent);
			}
		}
	}

	@Override
	public boolean deleteFile(String fromUri)
	{
		// Returns true for any cached entry, even when the delete fails later. The outcome is
		// reported by the DELETED or ERROR broadcast from the callback.
		boolean success = false;

		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			if(cache.isCached(fromUri))
			{
				final String filePath = cache.getPath(fromUri);
				if(filePath != null && filePath.length() > 0)
				{
					if(new File(filePath).exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback()
						{
							@Override
							public void onResult(boolean deleted)
							{
								if(deleted)
								{
									cache.setPersistent(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheState.READY);

									broadcastDeleted(fromUri, filePath);
								}
								else
								{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						});

						task.execute(filePath);

						success = true;
					}
					else
					{
						// When the file is already gone, the entry is reset at once, without a
						// broadcast.
						cache.setPersistent(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
					}
				}

				success = true;
			}
		}

		return success;
	}

	@Override
	public CacheItem getItem(String key)
	{
		// After onDestroy these accessors return empty defaults instead of reading a map.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String key)
	{
		return cache != null && cache.hasEntry(key);
	}

	@Override
	public void setItemStatus(String key, CacheItem.CacheState status)
	{
		if(cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public void setItemProgress(String key, int downloadProgress)
	{
		if(cache != null)
			cache.setProgress(key, downloadProgress);
	}

	@Override
	public boolean isCached(String key)
	{
		return cache != null && cache.isCached(key);
	}

	@Override
	public String getFilePath(String key)
	{
		return cache != null ? cache.getPath(key) : "";
	}

	@Override
	public void setItemPersistent(String key, boolean isPersistent)
	{
		if(cache != null)
			cache.setPersistent(key, isPersistent);
	}

	// Broadcast functions

	void broadcastLoaded(String filename)
	{
		Intent intentLoaded = new Intent();
		intentLoaded.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.LOADED");
		intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentLoaded.putExtra("com.soldeno.sabyan.gambus.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intentLoaded);
	}

	void broadcastLoadCancelled(String filename)
	{
		// Used for both cancelled loads and cancelled saves, so listeners cannot tell the two
		// apart from the action alone.
		Intent intentCancelled = new Intent();
		intentCancelled.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.CANCELLED");
		intentCancelled.addCategory(Intent.CATEGORY_DEFAULT);
		intentCancelled.putExtra("com.soldeno.sabyan.gambus.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intentCancelled);
	}

	void broadcastDeleted(final String key, final String filePath)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.DELETED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", key);
		intentBroadcast.putExtra("com.soldeno.sabyan.gambus.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intentBroadcast);
	}

	void broadcastDownloaded(String key, String filePath)
	{
		// Broadcast that the download succeeded
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.soldeno.sabyan.gambus.extra.FROM_URI", key);
		downloadedIntent.putExtra("com.soldeno.sabyan.gambus.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}

	void broadcastError()
	{
		// Shares the ERROR action with broadcastErrorMessage and the downloader's error broadcast.
		// This generic form carries an empty FILE and no ERROR_MESSAGE, so receivers tell the
		// forms apart by which extras are present.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.soldeno.sabyan.gambus.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	void broadcastErrorMessage(String fromUri, String message)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.soldeno.sabyan.gambus.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.soldeno.sabyan.gambus.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	// Notifications api

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so each caller sets its own content text. Progress set during a
		// download stays on the builder until it is set again.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}
}
