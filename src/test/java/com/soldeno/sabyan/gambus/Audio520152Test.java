/*
 * Drives Audio520152 through ScreenHarness with its three shipped rows: an asset, a stream and a
 * remote file. Tests cover the list and transport controls, and the row menu entries that only the
 * playing row offers. They also cover seeking, shuffle and repeat kept across recreation, and
 * sharing. Track info is checked for the file and for the stream, along with the WRITE_SETTINGS
 * then storage path into SetRingtoneService and the download cache. The stream test serves the
 * stats page from a local HttpServer reached through routeShippedHostTo, and counts requests to
 * show when the page is fetched again.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio520152 as a user tries it, with its shipped playlist: Intro (asset), Live (stream), Track Three (file). */
@RunWith(RobolectricTestRunner.class)
public class Audio520152Test extends ScreenHarness<Audio520152> {
    /**
     * Uri of row 2, used as the key for its tag, the download extra and its cache item.
     */
    private static final String FILE = "http://localhost:8089/track-3.wav";
    /**
     * Prefix of the SetRingtoneService extra keys; RINGTONE_TYPE and AUDIO_ITEM are appended to
     * it.
     */
    private static final String RINGTONE = "com.soldeno.sabyan.gambus.SetRingtoneService.";

    public Audio520152Test() {
        super(Audio520152.class);
    }

    @Test
    public void theListShowsTheTitlesAndATapPlaysTheRow() {
        // The three row titles are joined with spaces, so one compare checks both order and text.
        assertEquals("Intro Live Track Three", text(row(0), R.id.row_title) + " " + text(row(1), R.id.row_title)
                + " " + text(row(2), R.id.row_title));
        click(row(0));
        assertTrue(player.get().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Intro", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        click(row(0));
        click(screen.findViewById(R.id.pause));
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertTrue(player.get().isPlaying());
        click(screen.findViewById(R.id.next));
        assertEquals("Live", player.get().getCurrentItem().title);
        click(screen.findViewById(R.id.prev));
        assertEquals("Intro", player.get().getCurrentItem().title);
    }

    @Test
    public void theRowMenuPausesStopsAndPlaysTheRow() {
        click(row(0));
        assertNull(entry(1, 16)); // only the row being played offers pause, stop and restart
        // On the playing row, 16 pauses, 14 plays again and 17 stops. Once stopped, 17 is no
        // longer offered, and 14 on row 2 starts Track Three.
        choose(0, 16);
        assertTrue(player.get().isPaused());
        choose(0, 14);
        assertTrue(player.get().isPlaying());
        choose(0, 17);
        assertTrue(player.get().isStopped());
        assertNull(entry(0, 17));
        choose(2, 14);
        assertEquals("Track Three", player.get().getCurrentItem().title);
    }

    @Test
    public void theSeekBarMovesPlayback() {
        click(row(0));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // With a max of 60000, seeking to 30000 lands halfway. The label reads 0:30, so progress
        // counts milliseconds: 30000 / 1000 = 30 seconds.
        assertEquals(60000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The check uses at least 30000, because playback may have moved on past the seek.
        assertTrue(player.get().getPosition() >= 30000);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptWhenTheScreenIsRecreated() {
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        // The repeat toast agrees with the service's RepeatMode ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        screen = controller.recreate().get();
        settle();
        click(screen.findViewById(R.id.indicator_repeat));
        // After recreation, repeat goes on to all songs and shuffle turns off, so both modes were
        // kept.
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
    }

    @Test
    public void theMenuSharesTheNowPlayingTextAndStops() {
        click(row(0));
        // The shipped playlist has nothing to expand, so it offers no refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        // With Intro, an asset, playing, the share text is the title alone with no uri.
        assertEquals("Listening to Intro", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertTrue(player.get().isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        choose(2, 6);
        assertEquals("Track Three", text(info(), R.id.title_text));
        assertEquals("Sabyan", text(info(), R.id.artist_text));
        assertEquals("Remote file", text(info(), R.id.description_text));
    }

    /** The stream's stats; a host page without stats is not asked for again. */
    @Test
    public void trackInfoShowsTheStatsOfTheLiveStream() throws IOException {
        // A one-element array lets the handler lambda read a page that the test swaps later.
        String[] page = {"<html><body>3,1,5,32,2,128,Song A</body></html>"};
        // The handler runs on the server's threads, so an AtomicInteger counts the requests.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 takes any free loopback port, and a backlog of 0 leaves the queue size to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served. Each request is counted and answered with page[0], with its
        // exact byte length as the content length.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The shipped stream's host, localhost:8089, is reached through this server as a proxy.
        routeShippedHostTo(server.getAddress());
        try {
            choose(1, 6);
            // The title joins the entry's title and the song from the page with a blank line.
            assertEquals("Live\n\nSong A", text(info(), R.id.title_text));
            String stats = text(info(), R.id.shoutcast_text);
            assertTrue(stats, stats.startsWith(app.getString(R.string.metadata_status_online)));
            assertTrue(stats, stats.contains(app.getString(R.string.metadata_bitrate, 128)));

            // Once the page has no stats, the next two lookups make only one more request between
            // them, so asked ends at 2, not 3.
            page[0] = "<html>no stats</html>";
            choose(1, 6);
            choose(1, 6);
        } finally {
            server.stop(0);
        }
        assertEquals(2, asked.get());
        // (Robolectric prepares a managed dialog only once, so the fields it shows are read here.)
        assertEquals("Live", screen.mTrackInfoTitle);
        assertEquals("", screen.mTrackInfoShoutcast);
    }

    @Test
    public void soundEntriesAskForSettingsAndStorageThenStartSetRingtoneService() {
        // Mounted storage lets the flow go on to the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings then needs the WRITE_SETTINGS grant, as on Android 6 and later.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Entry 2 on row 0. With MODE_DEFAULT the op defers to the permission, so its dialog leads
        // to the write-settings screen.
        choose(0, 2);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // With WRITE_SETTINGS granted before the result, the screen goes on to request storage
        // with request code 2, the same number as the entry.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(startedService(SetRingtoneService.class));
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The start carries sound type 2 and the chosen row's item, Intro.
        Intent set = startedService(SetRingtoneService.class);
        assertEquals(2, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Intro", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // With both granted, the alarm entry (sound type 4) starts the service at once.
        choose(0, 3);
        // Entry 3 leads to sound type 4.
        assertEquals(4, startedService(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void theShareEntrySendsTheTrackText() {
        choose(2, 4);
        assertEquals("Listening to Track Three " + FILE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDeleteActOnTheCache() throws IOException {
        assertNull(entry(0, 12)); // an asset is not downloaded
        assertNull(entry(1, 12)); // nor is a live stream
        assertNotNull(entry(2, 11));
        choose(2, 12);
        // The FROM_URI extra carries the row's uri to the downloader.
        assertEquals(FILE, startedService(FileDownloader.class).getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI"));
        // Once a download is requested, entry 12 is no longer offered for the row.
        assertNull(entry(2, 12));
        choose(2, 13);
        assertEquals(FileDownloader.ACTION_CANCEL, startedService(FileDownloader.class).getAction());

        // As when the download has finished: the file is kept in the cache.
        File file = new File(cache.get().getFilePath(FILE));
        // createNewFile returns true only if the file did not already exist, so the test starts
        // from an empty cache path.
        assertTrue(file.createNewFile());
        cache.get().setItemPersistent(FILE, true);
        cache.get().setItemStatus(FILE, CacheItem.CacheState.DOWNLOADED);
        // With the item DOWNLOADED, cancel is gone, and entry 19 removes both the file and the
        // cache entry.
        assertNull(entry(2, 13));
        choose(2, 19);
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(FILE));
    }

    @Test
    public void theCacheIsUnboundOnStopAndSyncedWhenItConnectsAgain() {
        controller.pause().stop();
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
        // A finished download whose file is gone goes back to NONE.
        cache.get().setItemStatus(FILE, CacheItem.CacheState.DOWNLOADED);
        // Once reconnected and settled, the screen checks the DOWNLOADED item against its missing
        // file.
        controller.restart();
        settle();
        assertEquals(CacheItem.CacheState.NONE, cache.get().getItem(FILE).state);
    }

    @Test
    public void anActionOnAnInvalidRowShowsItsErrorToast() {
        // A context item with an id that no entry uses falls through to the error toast.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 99, 0, "Share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
    }
}
