/*
 * Tests how Playlist builds its tracks, expands M3U tracks, advances under the repeat and shuffle
 * modes, and finds items. A loopback HTTP server serves one M3U list whose entries point back at
 * the server, and a request that carries a query makes the handler cancel the builder in
 * mid-fetch. withTracks() turns file and type pairs into the four parallel arrays that addTracks
 * takes, and threeTracks() builds a fresh playlist with an asset, a remote file and a stream.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The handler reads the builder field at request time, so reassigning it in a test changes
     * which builder the "?cancel" request cancels.
     */
    private HttpServer server;
    private String base;
    private Playlist.Builder builder;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list holds a header, a titled entry with an absolute URL, a blank line, a
            // comment and a relative entry; the test expects the relative one to resolve against
            // base and take "b.wav" as its title.
            byte[] body = ("#EXTM3U\n#EXTINF:12,First Song\n" + base + "a.wav\n\n# a comment\nb.wav\n")
                    .getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getQuery() != null)
                builder.cancel(); // "?cancel": the user cancels while the list is being fetched
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // Set after start() but before any request, so the handler always finds it filled in.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        builder = new Playlist.Builder("mix", "Mix");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Playlist.Builder withTracks(String... filesAndTypes) {
        // A trailing unpaired element is dropped by the integer division.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            titles[i] = "T" + i;
            types[i] = filesAndTypes[2 * i + 1];
        }
        // Titles are generated as T0, T1 and so on, and an array of nulls is passed as the
        // descriptions.
        return builder.addTracks(files, titles, new String[n], types);
    }

    private Playlist threeTracks() {
        // A fresh builder each time keeps two playlists built in one test from sharing tracks.
        builder = new Playlist.Builder("mix", "Mix");
        return withTracks("a.wav", "ASSET", "http://h/b.wav", "FILE", "http://h/live", "STREAM").build();
    }

    @Test
    public void expandingReplacesAnM3uTrackByItsEntries() {
        Application app = RuntimeEnvironment.getApplication();
        // The Audio520125 arrays are expected to contain an expandable track and the Audio520146
        // arrays none.
        assertTrue(Playlist.isExpandable(app, R.array.Audio520125_track_types, R.array.Audio520125_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio520146_track_types, R.array.Audio520146_track_files));

        Playlist playlist = withTracks("intro.wav", "ASSET", base + "list.m3u", "M3U", "http://h/c.wav", "FILE").build();
        // Three tracks give four items because the M3U track is replaced by its two entries.
        assertEquals(4, playlist.size());
        assertEquals("intro.wav", playlist.getItem(0).uri);
        assertEquals("First Song", playlist.getItem(1).title);
        assertEquals(base + "a.wav", playlist.getItem(1).uri);
        assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
        assertEquals("b.wav", playlist.getItem(2).title);
        assertEquals(base + "b.wav", playlist.getItem(2).uri);
        assertEquals("http://h/c.wav", playlist.getItem(3).uri);
        assertEquals("mix", playlist.folder);
    }

    @Test
    public void aCancelledOrFailedExpansionBuildsNothing() {
        // The query makes the handler cancel while the list is fetched, so build() returns null
        // and the builder ends up cancelled and neither running nor pending.
        assertNull(withTracks(base + "list.m3u?cancel", "M3U").build());
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning() || builder.isPending());

        builder = new Playlist.Builder("mix", "Mix");
        // The server has no context for this path and so answers 404; a failed fetch builds
        // nothing but does not count as cancelled.
        assertNull(withTracks(base + "missing.m3u", "M3U").build());
        assertFalse(builder.isCancelled());
    }

    @Test
    public void advanceHonoursTheRepeatMode() {
        Playlist playlist = threeTracks();
        // With the default mode, completing the last track returns false and leaves the index at
        // 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK stays on index 2 and ALL_TRACKS wraps from 2 to 0, and both report true.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Even with repeat OFF, previous() from 0 wraps to 2 and a manual advance from 2 wraps to
        // 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflingPlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = threeTracks();
        Playlist sequential = threeTracks();
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The test expects the shuffle to change the order of these three tracks.
        assertFalse(playlist.hasSameOrder(sequential));

        List<Integer> played = new ArrayList<>(List.of(playlist.getCurrentIndex()));
        // The loop runs until advance returns false, so with repeat off the list ends after each
        // track has played once.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
            played.add(playlist.getCurrentIndex());
        assertEquals(1, (int) played.get(0));
        assertEquals(Set.of(0, 1, 2), new HashSet<>(played));
        assertEquals(3, played.size());
    }

    @Test
    public void tracksAreFoundByItemOrUriAndTellTheirKind() {
        Playlist playlist = threeTracks();
        AudioItem live = playlist.getItem(2);
        // A parcel round trip gives a new AudioItem, so indexOf must match by content rather than
        // by identity.
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, playlist.indexOf(copy));
        assertEquals(1, playlist.indexOfUri("http://h/b.wav"));
        // An empty item is found nowhere, so indexOf returns -1.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areSame(live, copy));
        // The stream item is live, remote and shareable as a link, while the asset is none of the
        // last two.
        assertTrue(copy.type.isLiveStream() && copy.isRemote() && copy.shouldShareLink());
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isRemote() || playlist.getItem(0).shouldShareLink());
        assertFalse(playlist.getItem(1).type.isLiveStream());
    }
}
