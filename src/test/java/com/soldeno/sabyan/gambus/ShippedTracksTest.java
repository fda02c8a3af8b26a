/*
 * Checks every shipped playlist's resource arrays against a local MediaHost serving stubs/media.
 * Each track must resolve: ASSET files must exist in assets, FILE URLs and the playlist files of
 * the remaining type must download byte for byte, and each playlist file must list at least two
 * entries that download too. The other tests read the host's 7.html stats while a stream is open,
 * and expand playlist 520125 through its manager service with requests to localhost:8089 sent to
 * the host as a proxy.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.MediaHost;

/** The shipped track arrays and the stand-in media host (stubs/host/MediaHost) that serves them. */
@RunWith(RobolectricTestRunner.class)
public class ShippedTracksTest {
    private static final String[] PLAYLISTS = {"520125", "520146", "520152", "520154"};
    /**
     * The 32 reappears as the fourth stats field while a stream is open.
     */
    private final MediaHost host = new MediaHost(Paths.get("stubs/media"), 32);
    private int port;
    private String base;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the host take a free port; start returns it.
        port = host.start(0);
        base = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Resources are named Audio<nnn>_track_<what>, e.g. Audio520125_track_files; an unknown name
     * gives id 0 and getStringArray then throws.
     */
    private String[] array(String nnn, String what) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getStringArray(res.getIdentifier("Audio" + nnn + "_track_" + what, "array",
                RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Downloads url (as the app's downloads do) and checks it is the host's file of that name. */
    private byte[] fetchServedFile(String url) throws Exception {
        // Fails for a URL not rewritten to this host, e.g. one naming another host.
        assertTrue(url, url.startsWith(base));
        File to = File.createTempFile("track", null);
        DownloadUtils.download(url, to, null, null, null);
        byte[] got = Files.readAllBytes(to.toPath());
        // Playlist bodies are not compared with the file on disk; their entries are checked one by
        // one instead, and each must start with base.
        if (!url.endsWith(".m3u"))
            assertArrayEquals(url, Files.readAllBytes(Paths.get("stubs/media", url.substring(base.length()))), got);
        return got;
    }

    @Test
    public void everyShippedTrackIsThereAndEveryRemoteFileAndM3uEntryIsServed() throws Exception {
        // Collects the types met across all playlists; every type must be shipped at least once.
        EnumSet<AudioItem.Type> seen = EnumSet.noneOf(AudioItem.Type.class);
        for (String nnn : PLAYLISTS) {
            String[] files = array(nnn, "files"), types = array(nnn, "types");
            assertEquals(files.length, array(nnn, "titles").length);
            assertEquals(files.length, array(nnn, "descriptions").length);
            // Each playlist ships two to four tracks.
            assertTrue(files.length >= 2 && files.length <= 4);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                seen.add(type);
                // The first track plays without expanding the playlist.
                assertTrue(i > 0 || type == AudioItem.Type.ASSET || type == AudioItem.Type.FILE);
                if (type == AudioItem.Type.ASSET) {
                    // e.g. for 520125 and intro.wav:
                    // Audio520125/playlist_959503_245788_520125/intro.wav.
                    String path = "Audio" + nnn + "/playlist_959503_245788_" + nnn + "/" + files[i];
                    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
                        // The asset must exist and hold at least one byte.
                        assertTrue(path, in.read() >= 0);
                    }
                    continue;
                }
                String url = files[i].replace("http://localhost:8089/", base);
                if (type == AudioItem.Type.STREAM)
                    assertEquals(base + "stream", url);
                else if (type == AudioItem.Type.FILE)
                    fetchServedFile(url);
                else {
                    // Any other type is a playlist file: each line that is neither blank nor a #
                    // comment is one entry; trim drops a trailing carriage return.
                    int entries = 0;
                    for (String line : new String(fetchServedFile(url), StandardCharsets.UTF_8).split("\n"))
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            entries++;
                            fetchServedFile(line.trim());
                        }
                    // A playlist file must list at least two entries.
                    assertTrue(entries >= 2);
                }
            }
        }
        assertEquals(EnumSet.allOf(AudioItem.Type.class), seen);
    }

    private String[] stats() throws Exception {
        // The \A delimiter makes next() return the whole page.
        try (Scanner in = new Scanner(new URL(base + "7.html").openStream(), "UTF-8")) {
            String page = in.useDelimiter("\\A").next();
            // 6 is the length of "<body>"; the limit of 7 keeps commas in the last field, the
            // title.
            return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>")).split(",", 7);
        }
    }

    @Test
    public void statsCountTheOpenStreamConnections() throws Exception {
        // Before any stream is open: 0 current connections, status 1.
        String[] before = stats();
        assertEquals("0", before[0]);
        assertEquals("1", before[1]);
        // Reading the first four bytes makes sure the host has counted the connection before stats
        // are read again.
        try (InputStream stream = new URL(base + "stream").openStream()) {
            byte[] header = new byte[4];
            assertEquals(4, stream.read(header));
            assertEquals("RIFF", new String(header, StandardCharsets.US_ASCII));
            // While open: 1 current, peak 1, max 32, unique 1, bitrate 64, and a non-empty title.
            String[] open = stats();
            assertEquals("1", open[0]);
            assertEquals("1", open[2]);
            assertEquals("32", open[3]);
            assertEquals("1", open[4]);
            assertEquals("64", open[5]);
            assertNotEquals("", open[6]);
        }
    }

    @Test
    public void expandingThePlaylistWithTheM3uPutsItsEntriesInItsPlace() throws Exception {
        // Saved so the finally block restores it even when an assertion fails.
        ProxySelector previous = ProxySelector.getDefault();
        // The arrays name localhost:8089; the host on its free port takes those requests as a proxy.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Builds the unexpanded playlist from the four 520125 arrays and makes it the
            // manager's current one, which the EXPAND action then rewrites.
            Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(context);
            screen.playlistId = "Audio520125/playlist_959503_245788_520125";
            Audio520125_PlaylistManager.setCurrentPlaylist(screen.fromResources(context, R.array.Audio520125_track_files,
                    R.array.Audio520125_track_titles, R.array.Audio520125_track_descriptions,
                    R.array.Audio520125_track_types).build());
            // Prefix of the manager's extra names; each names a resource array id.
            String extra = "com.soldeno.sabyan.gambus.PlaylistManager.extra.";
            Intent expand = new Intent(Audio520125_PlaylistManager.getActionPrefix() + "action.EXPAND")
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio520125_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio520125_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio520125_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio520125_track_types);
            // The service is created, handles the one intent on the test thread, then is
            // destroyed.
            Robolectric.buildIntentService(Audio520125_PlaylistManager.class, expand).create().handleIntent().destroy();

            Playlist expanded = Audio520125_PlaylistManager.getCurrentPlaylist();
            // Expected result in order; the expanded entries keep the shipped localhost:8089 URLs,
            // not the proxy's address.
            String[] uris = {"intro.wav", "http://localhost:8089/track-1.wav", "http://localhost:8089/mix-1.wav",
                    "http://localhost:8089/mix-2.wav"};
            assertEquals(uris.length, expanded.size());
            for (int i = 0; i < uris.length; i++)
                assertEquals(uris[i], expanded.getItem(i).uri);
            // The last entry is a FILE item with its own title.
            assertEquals(AudioItem.Type.FILE, expanded.getItem(3).type);
            assertEquals("Mix Two", expanded.getItem(3).title);
        } finally {
            ProxySelector.setDefault(previous);
            // The current playlists are static, so they are cleared here for later tests.
            ScreenHarness.clearStatics();
        }
    }
}
