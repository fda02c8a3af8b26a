/*
 * Keeps per-track cache records in insertion order, guarded by the map's own monitor, and runs
 * listener calls and file deletions outside that lock. Setters create a record on first use and
 * report only real changes. getPath and setPath store just a file name and rebuild paths against
 * the audio_cache directory. mergeFrom folds in a newer map, and save and load turn the records
 * into one JSON object keyed by uri.
 */
package com.soldeno.sabyan.gambus;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache records of a set of tracks, keyed by track uri. Downloaded files live in one directory
 * under the app's files dir; a record keeps its file's name there. Saved and loaded as JSON by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    /** Told the outcome of deleting a file that a merge replaced. */
    public interface DeleteListener {
        void onDelete(String fromUri, String filePath, boolean success);
    }

    /** A map that is never filled: AudioCacheService replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile and read without the lock, so they can be set or cleared from
     * any thread.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheInterface.StatusListener statusListener;
    /**
     * Insertion order is kept, so save writes records in the order they were first touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null key is never present, so this gives false instead of querying the map.
     */
    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the track's downloaded file is kept (whether or not it is still on disk). */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.persistent;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The record is created if missing. The listener is told only when the state actually differs,
     * and it is called after the lock is released, so it runs without holding this map's monitor.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item != null && item.state != state;
            if (changed)
                item.state = state;
        }
        if (changed)
            reportChange(key, state);
    }

    /** A change of the kept flag is reported to the status listener like a state change. */
    public void setPersistent(String key, boolean persistent) {
        // A null here means nothing changed; otherwise it carries the record's unchanged state to
        // the listener.
        CacheItem.CacheState state = null;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item != null && item.persistent != persistent) {
                item.persistent = persistent;
                state = item.state;
            }
        }
        if (state != null)
            reportChange(key, state);
    }

    /**
     * Progress updates are never reported to the status listener.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        if (item != null)
            item.progress = progress;
    }

    /**
     * Returns the stored record itself, so changing its fields changes the map without locking or
     * notifying; an unknown or null key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of a track's file: key is a track uri, or a CacheItem.fileName. "" when there is no
     * file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.fileName : key;
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /** Records the file of a track; the file is in the cache directory, so its name is kept. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        if (item != null)
            item.fileName = new File(path).getName();
    }

    /** The path a track is downloaded to: its last path segment, told apart by the uri's hash. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format(Locale.ROOT, "%08x-%s", key.hashCode(), name)).getPath();
    }

    public String getDirectory() {
        return new File(GambusApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Takes the records of other, which are the newer ones: a record of other replaces this map's,
     * except that a record keeping a file is not replaced by one that keeps none. A kept file that
     * another kept file replaces is deleted, and the outcome goes to the delete listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked, so both monitors
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new LinkedHashMap<>(other.items);
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey()), theirs = entry.getValue();
                // Example: if the local record is kept as "a.mp3" and the incoming one is not
                // kept, the local record stays.
                if (mine != null && mine.persistent && !theirs.persistent)
                    continue;
                // getPath runs before the put, so it resolves the old file name. If the incoming
                // record is also kept but names "b.mp3", the path of "a.mp3" is queued for
                // deletion.
                if (mine != null && mine.persistent && !mine.fileName.equals(theirs.fileName))
                    replaced.add(new String[] {entry.getKey(), getPath(entry.getKey())});
                // The incoming CacheItem object itself is stored, so after the merge both maps
                // share that record.
                items.put(entry.getKey(), theirs);
            }
        }
        // Deletion runs asynchronously and only for files still on disk. The delete listener is
        // read when each result arrives, not when the merge began.
        for (final String[] file : replaced) {
            if (new File(file[1]).exists())
                new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onDelete(file[0], file[1], deleted);
                    }
                }).execute(file[1]);
        }
    }

    /** Writes the records to file as JSON. */
    public void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock but written after it, so disk I/O never blocks the
            // setters. The format is {"uri":
            // {"state":"DOWNLOADED","persistent":true,"fileName":"…","progress":100}}.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                            .put("persistent", item.persistent).put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map that save wrote; a missing file is a FileNotFoundException. */
    public static AudioCacheMap load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory first. A missing file makes FileInputStream throw
        // FileNotFoundException unwrapped, which AudioCacheLoader tells apart from other errors.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, read);
        }
        // No locking is needed while filling the map, because no other thread can see it yet; it
        // starts with no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.persistent = record.getBoolean("persistent");
                item.fileName = record.getString("fileName");
                item.progress = record.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Callers must already hold this map's lock. A null key yields null, which is why every setter
     * ignores null keys.
     */
    private CacheItem entry(String key) {
        if (key == null)
            return null;
        CacheItem item = items.get(key);
        if (item == null)
            items.put(key, item = new CacheItem());
        return item;
    }

    private void reportChange(String key, CacheItem.CacheState state) {
        // The volatile listener is read once into a local, so clearing it concurrently cannot
        // cause a null call.
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }
}
