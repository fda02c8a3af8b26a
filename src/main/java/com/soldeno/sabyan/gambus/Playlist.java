/*
 * A playlist holds a screen's tracks in fixed rows and keeps the current row, plus a permutation
 * used as the play order when shuffling. previous and advance move through play order, applying
 * the repeat rules. PlaylistFile saves and restores all of this as JSON, and Builder and
 * PlaylistExpander create playlists from a screen's string arrays. Builder and PlaylistFile run on
 * a worker thread and take a cancel flag from the main thread. UPDATE_LOCK orders a playlist
 * hand-over against readers.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track, the shuffle order and the repeat and shuffle modes.
 * The index of a track is its row in the list; shuffling changes only the order of playing.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Why the playlist moves on: the user asked for it, or the current track played to its end. */
    public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

    public enum PlaylistOrigin {AUTOMATIC}

    /** Held while a manager's worker thread hands a playlist to the player. */
    private static final Object UPDATE_LOCK = new Object();
    /**
     * A single shared generator serves every shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * Identity for matches, which compares ids and not the tracks.
     */
    public String id;
    public String name;
    /** The asset folder of the playlist's ASSET tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * This is stored and restored with the playlist, but nothing here changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The list is kept as passed in, not copied. Builder and PlaylistExpander each hand over a new
     * list.
     */
    private final List<AudioItem> items;
    /** order[n] is the index of the n-th track to play when shuffling. */
    private int[] order;
    /**
     * This is -1 only when there are no tracks. Otherwise it is a row in items, whatever the play
     * order.
     */
    private int currentIndex;

    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = items;
        // The order starts as the identity, so with three tracks it is [0, 1, 2], until shuffle or
        // a restore replaces it.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when a track of the arrays is a remote M3U playlist, which has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The loop stops at the shorter array, so extra entries in either one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Type.valueOf throws IllegalArgumentException for an unknown type name. Only an M3U
            // whose file starts with "http" counts, so a bundled M3U does not need expanding.
            if (AudioItem.Type.valueOf(types[i].trim()) == AudioItem.Type.M3U && files[i].startsWith("http"))
                return true;
        }
        return false;
    }

    /**
     * Waits for a playlist hand-over in progress on a manager's worker thread (see
     * AudioService.onPlaylistLoaded), so the player's playlist read next is settled.
     */
    public static void sync() {
        synchronized (UPDATE_LOCK) {
            // Entering and leaving the lock orders this thread after the hand-over.
        }
    }

    /**
     * The worker holds this object while handing a playlist over, which is what sync waits on.
     */
    static Object updateLock() {
        return UPDATE_LOCK;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored, so the current row stays where it was. For example, 5 in a
        // three-track list leaves it unchanged.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so an empty playlist matches no row.
        return index != -1 && index == currentIndex;
    }

    /** The cache key of a row: its track's uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same playlist: the same id. */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** Whether both play their tracks in the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        // The orders are compared even in SEQUENTIAL mode, where play order ignores them.
        return other != null && Arrays.equals(order, other.order);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity is tried first, then isSameTrack. The first matching row wins.
            if (items.get(i) == item || items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Rows with a null uri are skipped, so a null uri is never found.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Moves to the track before the current one in playing order, from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        // positionOf maps the row to its place in play order. In SHUFFLE with order [2, 0, 1] and
        // current row 0, the position is 1, so the previous row is order[0] = 2. From position 0
        // the move wraps to the last position.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the next track in playing order. At the end of a track ONE_TRACK stays on it; after
     * the last track, ALL_TRACKS (or a manual move) starts again from the first, and OFF stops.
     *
     * @return false when there is no next track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeats only when a track ends. A manual advance still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // In SHUFFLE with order [2, 0, 1] and current row 0, the position is 1, so the next row is
        // order[2] = 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With OFF, finishing the last track reports false and leaves the current row
            // unchanged, so a later manual advance starts from it.
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random playing order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes, RANDOM);
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object), which drops the value currentIndex. Passing
            // the int would remove by position instead. For example, [3, 2, 0, 1] with current 2
            // becomes [3, 0, 1] and then [2, 3, 0, 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // The order array is the same length as items, so the whole permutation is replaced in
        // place.
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    private int positionOf(int index) {
        // In SEQUENTIAL mode, position and row are the same.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        // A row missing from order gives -1. previous turns that into the last position and
        // advance into the first.
        return -1;
    }

    private int indexAt(int position) {
        // This is the inverse of positionOf, and the same mode must be in effect for both.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // files sets the track count, and types must be at least as long or this throws. Short
            // titles or descriptions give "". Type names and file names are trimmed.
            tracks.add(new AudioItem(AudioItem.Type.valueOf(types[i].trim()), files[i].trim(),
                    i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : ""));
        }
        return tracks;
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was saved. Load and save run
     * on a manager's worker thread; a cancel (saveMode = CANCELLED) may come from the main thread.
     */
    public static class PlaylistFile {

        public enum SaveMode {NONE, LOADING, SAVING, CANCELLED}

        /**
         * Volatile so a cancel written on the main thread is seen by the worker on its next check.
         */
        public volatile SaveMode saveMode = SaveMode.NONE;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the Playlist constructor or by a successful load. It is null after a failed
         * parse, which makes toPlaylist return null.
         */
        private JSONObject json;
        /**
         * isLoading and isSaving need busy as well as the mode, so they turn false once the method
         * finishes, even though saveMode keeps its value.
         */
        private volatile boolean busy;
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            json = toJson(playlist);
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
         * playlist leaves isFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before load starts means nothing is read and failed stays false.
            if (saveMode == SaveMode.CANCELLED)
                return;
            saveMode = SaveMode.LOADING;
            busy = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, read);
                }
                try {
                    json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    // A file without a numeric "timestamp" throws JSONException here and is marked
                    // failed.
                    timestamp = json.getLong("timestamp");
                    // This call only checks that the whole playlist parses. The result is dropped,
                    // and a bad field throws IllegalArgumentException, which is caught below.
                    // Callers call toPlaylist again to get the playlist.
                    toPlaylist(context);
                } catch (JSONException | IllegalArgumentException e) {
                    json = null;
                    failed = true;
                }
            } finally {
                // busy is cleared on every exit, including a cancel and a FileNotFoundException.
                busy = false;
            }
        }

        /** Writes the playlist with the current time, through a temporary file, unless cancelled. */
        public void save(Context context, String filename) throws IOException {
            if (saveMode == SaveMode.CANCELLED)
                return;
            saveMode = SaveMode.SAVING;
            busy = true;
            try {
                // The stored time is the save time, and it is also written into json, which keeps
                // the new value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                File target = context.getFileStreamPath(filename);
                // The temporary file sits beside the target, so renameTo stays within one
                // directory. The target is only ever replaced by a fully written file.
                File temp = new File(target.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Cancel is checked after the write, so a cancel that arrives mid-save discards
                // the temporary file and leaves the old target in place.
                if (isCancelled() || !temp.renameTo(target)) {
                    temp.delete();
                    // A cancelled save ends silently. Only a failed rename without a cancel is
                    // reported as an error.
                    if (!isCancelled())
                        throw new IOException("Cannot write " + target);
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                busy = false;
            }
        }

        public boolean isCancelled() {
            return saveMode == SaveMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isLoading() {
            return busy && saveMode == SaveMode.LOADING;
        }

        public boolean isSaving() {
            return busy && saveMode == SaveMode.SAVING;
        }

        /** The playlist read by load, or null when none was read. */
        public Playlist toPlaylist(Context context) {
            if (json == null)
                return null;
            try {
                // Missing keys or wrong types throw JSONException, which is rethrown below as
                // IllegalArgumentException.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // The type name must match an AudioItem.Type constant exactly, with no
                    // trimming. Otherwise valueOf throws IllegalArgumentException.
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(t.getString("type")), t.getString("uri"),
                            t.optString("title", ""), t.optString("description", ""));
                    // optString with a null fallback restores fields that toJson left out because
                    // they were null.
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null),
                        json.optString("folder", null), items);
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("order");
                // The order must have one entry per track. The entries themselves are copied
                // without a range check.
                if (order.length() != items.size())
                    throw new JSONException("order does not match the tracks");
                for (int i = 0; i < order.length(); i++)
                    playlist.order[i] = order.getInt(i);
                // An out-of-range saved index is ignored, leaving row 0, or -1 when there are no
                // tracks.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException e) {
                // Wrapping the exception lets load catch a single exception type for every kind of
                // bad content.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Fields that are null are not stored, since org.json's put with a null value removes the
         * key. They come back as null through the fallbacks in toPlaylist. The exception is title
         * and description, which come back as "".
         */
        private static JSONObject toJson(Playlist playlist) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playerState", playlist.playerState.name());
                // Saves the row, not the play position; toPlaylist restores it through
                // setCurrentIndex.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                json.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("type", item.type.name());
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                return json;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays of a screen on a manager's worker thread. Each remote
     * M3U track is fetched and replaced by its entries (as FILE tracks). cancel() may come from the
     * main thread and stops a running build.
     */
    public static class Builder {
        public String folder;
        /**
         * These modes are copied onto the playlist in build. Set them before calling it.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

        private final String id;
        private final String name;
        private List<AudioItem> tracks = new ArrayList<>();
        /**
         * True from construction until build starts, so a caller can tell a queued build from one
         * in progress.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Volatile because cancel is called from the main thread while build runs on the worker.
         */
        private volatile boolean cancelled;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
            // The folder defaults to the id, and a caller may overwrite it before build.
            folder = id;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // This appends, so several calls add more tracks in order.
            tracks.addAll(readTracks(files, titles, descriptions, types));
            return this;
        }

        /** The playlist with every M3U track expanded, or null when cancelled or a fetch failed. */
        public Playlist build() {
            // pending is cleared before running is set, so there is a moment when a caller sees
            // neither flag.
            pending = false;
            running = true;
            try {
                List<AudioItem> expanded = new ArrayList<>();
                for (AudioItem track : tracks) {
                    // Cancel is checked between tracks. A fetch already running sees it through
                    // the download listener.
                    if (cancelled)
                        return null;
                    if (track.type == AudioItem.Type.M3U)
                        expanded.addAll(fetchM3u(track.uri));
                    else
                        expanded.add(track);
                }
                if (cancelled)
                    return null;
                Playlist playlist = new Playlist(id, name, folder, expanded);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.playerState = playerState;
                // Shuffling comes after the modes are set. currentIndex is 0 for a non-empty list,
                // so the shuffled order starts with the first row.
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until build() starts. */
        public boolean isPending() {
            return pending;
        }

        /** Reads an M3U playlist: every line not starting with '#' is a track, titled by #EXTINF. */
        private List<AudioItem> fetchM3u(String uri) throws IOException {
            // The temporary file goes in the default temp directory and is deleted in the finally
            // block, even on failure.
            File temp = File.createTempFile("playlist", ".m3u");
            List<AudioItem> entries = new ArrayList<>();
            try {
                // No mime types are rejected, and the Accept header prefers the M3U type but
                // allows any.
                DownloadUtils.download(uri, temp, "audio/x-mpegurl, */*", null, new DownloadUtils.Listener() {
                    @Override
                    public int getUpdateThreshold() {
                        // Checking every 4 KB lets a cancel stop a large download quickly.
                        return 4096;
                    }

                    @Override
                    public boolean onProgress(long bytes) {
                        return cancelled;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }
                });
                // A stopped download returns normally, so only this flag tells that the temporary
                // file is incomplete. The empty result is then dropped by build.
                if (cancelled)
                    return entries;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(temp), StandardCharsets.UTF_8))) {
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // For "#EXTINF:123,Song" the title is "Song". A line with no comma
                            // leaves no title, so the file name is used instead.
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Only entries starting with "http" are used as they are. Everything
                            // else is taken as relative to the playlist's url.
                            String entry = line.startsWith("http") ? line : resolve(uri, line);
                            if (title == null || title.length() == 0)
                                title = entry.substring(entry.lastIndexOf('/') + 1);
                            entries.add(new AudioItem(AudioItem.Type.FILE, entry, title, ""));
                            // The title is reset so that each #EXTINF applies only to the entry
                            // line that follows it.
                            title = null;
                        }
                    }
                }
                return entries;
            } finally {
                temp.delete();
            }
        }

        private static String resolve(String base, String relative) {
            // Keeps base up to and including its last '/'. A base ending "a/list.m3u" with "x.mp3"
            // gives "a/x.mp3".
            return base.substring(0, base.lastIndexOf('/') + 1) + relative;
        }
    }

    /** Builds a screen's playlist from its track arrays as they are (the screens' side of Builder). */
    public static class PlaylistExpander {
        public String playlistId;
        /** The class of the screen that owns the playlist. */
        public String playlistManagerClass;
        /**
         * AUTOMATIC is the only origin that exists.
         */
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The context is not used; fromResources takes its own.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Tracks are read in the same way as Builder.addTracks, and repeated calls append.
            tracks.addAll(readTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // The list is copied, so a later fromResources call does not change a playlist that
            // has already been built. The name is left null and the folder is the playlist id.
            Playlist playlist = new Playlist(playlistId, null, playlistId, new ArrayList<>(tracks));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling runs after the modes are set, and the order starts with row 0, the initial
            // current track.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }
}
