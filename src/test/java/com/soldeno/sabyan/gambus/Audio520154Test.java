/*
 * Drives Audio520154 through ScreenHarness with its rows Intro (asset), Track Four (file) and Live
 * (stream). Tests cover the controls, including a stop button that also restores play, and row
 * menu entries offered only on the row the player is on. They also cover seeking, modes kept
 * across recreation, sharing, and track info with its orientation lock and the stream's stats
 * page. The rest covers the WRITE_SETTINGS then storage path for the alarm entry, download, cancel
 * and delete in the cache, and the cache check when its service reconnects.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio520154 as a user tries it, with its shipped playlist: Intro (asset), Track Four (file), Live (stream). */
@RunWith(RobolectricTestRunner.class)
public class Audio520154Test extends ScreenHarness<Audio520154> {
    /**
     * Uri of row 1, used as the key for its tag, the download extra and its cache item.
     */
    private static final String FILE = "http://localhost:8089/track-4.wav";

    public Audio520154Test() {
        super(Audio520154.class);
    }

    @Test
    public void listShowsThePlaylistTitles() {
        assertEquals("Intro", text(row(0), R.id.row_title));
        assertEquals("Track Four", text(row(1), R.id.row_title));
        assertEquals("Live", text(row(2), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        click(row(0));
        assertTrue(player.get().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Intro", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        click(row(0));
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("Track Four", player.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Intro", player.get().getCurrentItem().title);
        // Stop ends playback and brings the play button back.
        click(R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuOffersPauseStopAndRestartOnlyOnTheRowThePlayerIsOn() {
        // Entry 14 starts row 0. Afterwards 14 is withdrawn from that row, and neither 16 nor 17
        // is offered on row 1, which the player is not on.
        choose(0, 14);
        assertTrue(player.get().isPlaying());
        assertNull(entry(0, 14));
        assertNull(entry(1, 16));
        assertNull(entry(1, 17));
        choose(0, 16);
        assertTrue(player.get().isPaused());
        // Entry 18 puts the position back to 0.
        choose(0, 18);
        assertEquals(0, player.get().getPosition());
        choose(0, 17);
        assertTrue(player.get().isStopped());
        assertNull(entry(0, 17));
    }

    @Test
    public void seekBarMovesPlayback() {
        click(row(0));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Halfway through a 60000 max is 30000, shown as 0:30, so progress counts milliseconds.
        assertEquals(60000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        // The check uses at least 30000, because playback may have moved on past the seek.
        assertTrue(player.get().getPosition() >= 30000);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptAfterRecreation() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        // recreate returns the controller, so the new activity is taken from it on the next line.
        controller.recreate();
        screen = controller.get();
        settle();
        // The next press goes on from the kept modes.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
    }

    @Test
    public void optionsMenuSharesTheNowPlayingTextAndStops() {
        click(row(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Intro", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertTrue(player.get().isStopped());
    }

    @Test
    public void trackInfoShowsTagsOfAFileAndLocksTheScreenWhileShown() {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        choose(1, 6);
        // The latest dialog is the info dialog, and its fields are read from its decor view.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track Four", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Sabyan", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void trackInfoShowsTheStatsOfTheLiveStream() throws IOException {
        // The shipped stream's host, localhost:8089, is reached through a proxy that is this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers /7.html with a fixed stats page and counts nothing.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,5,32,2,128,Song A</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        routeShippedHostTo(server.getAddress());
        try {
            choose(2, 6);
        } finally {
            // Stopped even if the lookup throws. The dialog is read after the server is down.
            server.stop(0);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The title ends with the song name from the page.
        assertTrue(text(info, R.id.title_text).endsWith("Song A"));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void alarmAsksForSettingsAndStorageThenStartsSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED refuses WRITE_SETTINGS, so the alarm entry, 3, first shows a dialog whose
        // positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result returns. The screen then requests storage with
        // request code 3, the same number as the entry, and starts nothing yet.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(startedService(SetRingtoneService.class));
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the storage grant the service starts with sound type 4 for the alarm and row 0's
        // item.
        Intent set = startedService(SetRingtoneService.class);
        assertEquals(4, set.getIntExtra("com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Intro", ((AudioItem) set.getParcelableExtra("com.soldeno.sabyan.gambus.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void shareSendsTheTrackText() {
        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Track Four " + FILE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDeleteActOnTheCache() throws IOException {
        assertNull(entry(0, 12)); // an asset is not downloaded
        assertNull(entry(2, 12)); // nor is a live stream
        choose(1, 12);
        // The FROM_URI extra carries the row's uri to the downloader, and entry 12 is then
        // withdrawn.
        assertEquals(FILE, startedService(FileDownloader.class).getStringExtra("com.soldeno.sabyan.gambus.extra.FROM_URI"));
        assertNull(entry(1, 12));
        choose(1, 13);
        assertEquals("com.soldeno.sabyan.gambus.FileDownloader.action.CANCEL", startedService(FileDownloader.class).getAction());

        // As when the download has finished: the file is kept in the cache.
        File file = new File(cache.get().getFilePath(FILE));
        // createNewFile returns true only if nothing was there, so the file exists only because
        // the test made it.
        assertTrue(file.createNewFile());
        cache.get().setItemPersistent(FILE, true);
        cache.get().setItemStatus(FILE, CacheItem.CacheState.DOWNLOADED);
        // With the item DOWNLOADED, cancel is gone, and entry 19 removes both the file and the
        // cache entry.
        assertNull(entry(1, 13));
        choose(1, 19);
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(FILE));
    }

    @Test
    public void cacheIsSyncedWithTheFilesWhenItsServiceConnects() {
        cache.get().setItemPersistent(FILE, true); // a kept download whose file is gone
        controller.recreate(); // unbinds the cache service in onStop and binds it again
        screen = controller.get();
        settle();
        // After the rebind the persistent item whose file is missing is no longer cached.
        assertFalse(cache.get().isCached(FILE));
    }

    @Test
    public void actionOnAnInvalidRowShowsItsErrorToast() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A context item with an id that no entry uses falls through to the error toast.
        screen.onContextItemSelected(menu.add(4, 99, 0, "Share"));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
    }
}
