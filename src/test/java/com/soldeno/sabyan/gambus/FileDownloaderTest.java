/*
 * Runs FileDownloader as an IntentService against a loopback HTTP server and records every local
 * broadcast it sends. setUp starts the server with three paths: an audio body, an HTML page, and a
 * slow body whose write waits on a latch. It also registers one receiver for the five broadcast
 * actions. Each test builds a request intent, drives the service, then idles the main looper so
 * the queued broadcasts reach the receiver, and checks the order of actions and their extras. The
 * cancel tests use the two latches to send a cancel while the slow download is still in flight.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Sixteen bytes; both the Content-Length header and the expected EXTRA_TOTAL_BYTES come from
     * this array.
     */
    private static final byte[] BODY = "0123456789abcdef".getBytes();
    private HttpServer server;
    private final List<Intent> received = new ArrayList<>();
    /**
     * The slow handler counts this down once it has sent its headers, which tells the test that
     * the download is underway.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the slow body until the test has sent its cancel.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private File dir;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads that port back, so no fixed
        // port can collide.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A known length lets the downloader report a total of 16 bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(BODY); }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(BODY); }
        });
        // No Content-Type is set here, so this path is never caught by a MIME type check.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                // The wait is bounded to 10 seconds, so a test that never releases cannot hold the
                // server thread forever.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path, File to) {
        // The "tag" extra means nothing to the downloader; the first test checks that it is echoed
        // back on every broadcast.
        return new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath()).putExtra("tag", "mine");
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Actions are returned in the order they were received.
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadsTheFileAndBroadcastsWithTheRequestExtras() throws Exception {
        File to = new File(dir, "track.mp3");
        // create, handleIntent and destroy run onHandleIntent on the test thread, so the download
        // is complete before the next line runs.
        Robolectric.buildIntentService(FileDownloader.class, request("/track.mp3", to)).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through a main-looper handler, so received stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A 16-byte body is expected to give exactly one progress broadcast, between DOWNLOADING
        // and DOWNLOADED.
        assertEquals(List.of(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), actions());
        for (Intent intent : received) assertEquals("mine", intent.getStringExtra("tag"));
        // Index 1 is the progress broadcast; its total must equal BODY.length, which is 16.
        assertEquals((long) BODY.length, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The DOWNLOADED broadcast reports the absolute path of the target file.
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(new String(BODY), new String(java.nio.file.Files.readAllBytes(to.toPath())));
    }

    @Test
    public void refusesAnUnacceptableMimeType() {
        File to = new File(dir, "page.html");
        Intent intent = request("/page", to).putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(List.of("text/html")));
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last action is checked, so earlier broadcasts such as DOWNLOADING are allowed;
        // the refused file must not exist on disk.
        assertEquals(FileDownloader.BROADCAST_ERROR, received.get(received.size() - 1).getAction());
        assertFalse(to.exists());
    }

    @Test
    public void cancelOfTheRunningUrlEndsInCancelled() throws Exception {
        File to = new File(dir, "slow.mp3");
        // The service is created without an intent so that the test can call onHandleIntent itself
        // on a worker thread and keep this thread free to send the cancel.
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
        Thread worker = new Thread(() -> controller.get().onHandleIntent(request("/slow.mp3", to)));
        worker.start();
        // Fails the test if the server never saw the request within 10 seconds; afterwards the
        // worker is blocked reading the body.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel names the running URL and goes through onStartCommand, as a second start
        // would, while onHandleIntent is still busy on the worker.
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")), 0, 2);
        // The service is destroyed before the body is released, and only then does the server
        // write the body and let the worker return.
        controller.destroy();
        release.countDown();
        // The join is bounded, so a downloader that ignores the cancel fails on the assertions
        // below rather than hanging.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions().contains(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelWithNoExtrasCancelsWhateverIsRunning() {
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
        // Even with no download running and no URL given, the cancel is expected to broadcast
        // CANCELLED.
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions().contains(FileDownloader.BROADCAST_CANCELLED));
    }

    @Test
    public void cancelOfAnotherUrlIsNotHandledAsADownload() {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url("/track.mp3"));
        // Sending the cancel through handleIntent, for a URL that is not running, must produce no
        // broadcast at all, which shows it is not taken as a download request.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), actions());
    }
}
