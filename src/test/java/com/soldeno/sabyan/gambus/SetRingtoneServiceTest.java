/*
 * Runs SetRingtoneService with an audio item, the playlist folder and a sound type, and checks the
 * local broadcast it sends and the resulting default sound. A loopback HttpServer answers
 * /alarm.wav with known bytes and any other path with 404, so download success and failure can
 * both be driven. After a success, entry reads the default sound's media-store row and returns its
 * file's bytes for comparison with the source.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio520125/playlist_959503_245788_520125";
    /**
     * The served body; a successful download must store exactly these bytes.
     */
    private static final byte[] REMOTE = "RIFF remote track".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; tests read only the first.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        // Both the success and the error action are filtered, so either outcome reaches received.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Port 0 takes a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/alarm.wav", exchange -> {
            // An exact Content-Length is sent before the body.
            exchange.sendResponseHeaders(200, REMOTE.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(REMOTE); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Unregistering keeps this instance's receiver from staying registered after the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private String start(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the service's work on the test thread, so it is finished when the call
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        // Lets broadcasts posted to the main looper be delivered before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws when no broadcast arrived; with more than one, only the first counts.
        return received.get(0).getAction();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Returns the sound's file bytes after checking its media-store entry's title and flag. */
    private byte[] entry(int type, String title, String flag) throws Exception {
        // Fails with a NullPointerException if no default of this type was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // Column indexes used below: 0 is the file path, 1 the title, 2 the type flag.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(title, c.getString(1));
            // The flag column must be 1, e.g. IS_RINGTONE for TYPE_RINGTONE.
            assertEquals(1, c.getInt(2));
            return Files.readAllBytes(Paths.get(c.getString(0)));
        }
    }

    @Test
    public void setsBundledTrackAsRingtone() throws Exception {
        // An ASSET item's uri is a name inside FOLDER in the app's assets.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, start(
                new AudioItem(AudioItem.Type.ASSET, "intro.wav", "Intro", ""), RingtoneManager.TYPE_RINGTONE));

        // The stored file must match the asset's bytes byte for byte.
        byte[] asset;
        try (InputStream in = context.getAssets().open(FOLDER + "/intro.wav")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, entry(RingtoneManager.TYPE_RINGTONE, "Intro", MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void setsDownloadedTrackAsAlarm() throws Exception {
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, start(
                new AudioItem(AudioItem.Type.FILE, url("/alarm.wav"), "Wake", ""), RingtoneManager.TYPE_ALARM));

        assertArrayEquals(REMOTE, entry(RingtoneManager.TYPE_ALARM, "Wake", MediaStore.Audio.AudioColumns.IS_ALARM));
        // Setting the alarm leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreachableTrackReportsErrorAndKeepsSound() {
        assertEquals(SetRingtoneService.ACTION_ERROR, start(
                new AudioItem(AudioItem.Type.FILE, url("/gone.wav"), "Gone", ""), RingtoneManager.TYPE_RINGTONE));

        // The error message carries the HTTP status of the failed download.
        assertTrue(received.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
        // A failed download sets no default sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
