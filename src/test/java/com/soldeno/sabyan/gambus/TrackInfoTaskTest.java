/*
 * Tests the three info tasks. RemoteInfoTask takes a stream URL, fetches 7.html from the root of
 * the same host and parses its body into StreamStats, reporting an error code for pages it cannot
 * use. FileInfoTask and AssetInfoTask read tags through MediaMetadataRetriever, which
 * Robolectric's shadow answers from metadata registered per data source. Callbacks store results
 * in got, and run waits for the background work and then drains the main looper so the callbacks
 * have fired before assertions.
 */
package com.soldeno.sabyan.gambus;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Set on the test thread, read on the server's thread.
     */
    private volatile String page;
    /**
     * Slot 0 holds the result; slot 1 the error message or "closed"; slot 2 the error code.
     */
    private final Object[] got = new Object[3];

    @Before
    public void startHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A null page gives 404 with no body; -1 tells HttpServer no body follows.
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopHost() {
        server.stop(0);
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private <P> void run(AsyncTask<P, ?, ?> task, P item) throws Exception {
        // Waits at most 10 s for the background work; idling then runs what the task posted to the
        // main looper.
        task.execute(item).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamStats stats(String body) throws Exception {
        page = body;
        // Only the error slots are cleared, since the result slot is always read afterwards.
        got[1] = got[2] = null;
        // The stream is at /live/stream, yet the page is served only at /7.html, so stats come
        // from the host root.
        run(new RemoteInfoTask(new MediaInfoLoader.MediaCallback() {
            @Override public void onLoaded(StreamStats stats) { got[0] = stats; }
            @Override public void onError(String message, int code) { got[1] = message; got[2] = code; }
        }), host() + "/live/stream");
        return (StreamStats) got[0];
    }

    @Test
    public void streamStatsComeFromTheHostsSevenHtml() throws Exception {
        StreamStats s = stats("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,1,9,100,4,128,Some Song</body></html>");
        // Field order in the body: current listeners, status, peak, max, unique listeners,
        // bitrate, title.
        assertEquals("5 1 9 100 4 128 Some Song", s.currentListeners + " " + s.status + " "
                + s.peakListeners + " " + s.maxListeners + " " + s.uniqueListeners + " " + s.bitrate
                + " " + s.getSongTitle());
        // A parsed page reports no error.
        assertNull(got[2]);
    }

    @Test
    public void lineParsing() throws Exception {
        // Tag case does not matter, spaces and newlines around fields are dropped, and commas
        // after the sixth stay in the title, e.g. "Tom, Jerry".
        StreamStats s = stats("<HTML><BODY>\n 0, 0,3,10,2,64,Tom, Jerry \n</BODY></HTML>");
        assertEquals("0 3 64 Tom, Jerry", s.status + " " + s.peakListeners + " " + s.bitrate + " " + s.getSongTitle());
        // An empty seventh field gives an empty title.
        assertEquals("", stats("<body>1,1,1,1,1,96,</body>").getSongTitle());
    }

    /** Codes -1 and -3 carry the url (the screens keep it as lastBadHtml); -2 is a failed fetch. */
    @Test
    public void badPagesGiveErrorThenEmptyStats() throws Exception {
        String url = host() + "/live/stream";
        // Missing body gives -1; a body without seven fields or with a non-numeric field gives -3;
        // the null page's 404 gives -2.
        String[] pages = {"<html>no body</html>", "<body>Not a stats page</body>", "<body>5,1,x,100,4,128,S</body>", null};
        int[] codes = {-1, -3, -3, -2};
        for (int i = 0; i < pages.length; i++) {
            // After the error the task still reports the one shared empty instance.
            assertSame(StreamStats.empty(), stats(pages[i]));
            assertEquals(codes[i], got[2]);
            // The error carries the stream URL given to the task, not the 7.html URL.
            if (codes[i] != -2) assertEquals(url, got[1]);
        }
    }

    @Test
    public void fileAndAssetTagsComeFromTheRetriever() throws Exception {
        String uri = host() + "/song.mp3";
        // Metadata is keyed by data source, so the task must open exactly this URL to find it.
        DataSource remote = DataSource.toDataSource(uri);
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "1999");
        TrackInfoCallback callback = info -> got[0] = info;
        run(new FileInfoTask(callback), uri);
        TrackInfo info = (TrackInfo) got[0];
        assertEquals("Title Artist Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);

        // Only backs the descriptor; its content is never read, since tags come from the shadow.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // close() is recorded, not done: closing a ParcelFileDescriptor under Robolectric needs
        // --add-opens java.base/java.io on JDK 17.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0) {
            @Override public void close() { got[1] = "closed"; }
        };
        // Offset 0 and length 0 must match the descriptor's, or the task finds no metadata.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(asset.getFileDescriptor(), 0, 0), METADATA_KEY_ARTIST, "Asset Artist");
        run(new AssetInfoTask(callback), asset);
        // The asset task closes the descriptor it was given.
        assertEquals("Asset Artist closed", ((TrackInfo) got[0]).artist + " " + got[1]);
    }

    /** A track the retriever cannot open gives null, which the screens show as blank tags. */
    @Test
    public void unreadableFileGivesNull() throws Exception {
        String uri = host() + "/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        // Non-null first, so null afterwards proves the callback ran with null.
        got[0] = "unset";
        run(new FileInfoTask(info -> got[0] = info), uri);
        assertNull(got[0]);
    }
}
