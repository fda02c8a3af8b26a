/*
 * Drives the Audio520125 screen end to end under Robolectric, through ScreenHarness's helpers for
 * rows, clicks, menus, toasts, dialogs and the bound player and cache services. Each test starts a
 * MediaHost serving stubs/media on a free loopback port and routes the shipped localhost:8089
 * entries to it before the harness setup runs, so the remote file and the playlist's M3U can be
 * fetched. run also executes the playlist manager's intent service, whose handling expands the M3U
 * into the four rows the list test reads. The host is stopped only after the harness teardown has
 * finished.
 */
package com.soldeno.sabyan.gambus;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import host.MediaHost;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio520125 tried as a user would, with the shipped data (an asset, a remote file, an M3U). */
@RunWith(RobolectricTestRunner.class)
public class Audio520125Test extends ScreenHarness<Audio520125> {
    /**
     * Uri of the remote file row. It is compared with the current item's uri, used in share text,
     * and serves as the key of its metadata and cache item.
     */
    private static final String TRACK_ONE = "http://localhost:8089/track-1.wav";
    /**
     * Extra key read from SetRingtoneService start intents by soundType.
     */
    private static final String SOUND_TYPE = "com.soldeno.sabyan.gambus.SetRingtoneService.RINGTONE_TYPE";
    /**
     * A new host is built for each test object, and JUnit makes one object per test, so no host
     * outlives its test.
     */
    private final MediaHost host = new MediaHost(Paths.get("stubs/media"), 32);

    public Audio520125Test() {
        super(Audio520125.class);
    }

    @Before @Override
    public void setUp() throws Exception {
        // The shipped remote entries name localhost:8089: they go to the stand-in host on a free port.
        routeShippedHostTo(new InetSocketAddress("127.0.0.1", host.start(0)));
        // host.start(0) asks for any free port and returns the one bound. The route is set before
        // super.setUp, so the shipped address already leads to the host when the harness setup
        // runs.
        super.setUp();
    }

    @After @Override
    public void tearDown() {
        super.tearDown();
        // Stopped after the harness teardown, so the host is still reachable while the screen and
        // its services are taken down.
        host.stop();
    }

    /** The playlist manager's jobs run too: they expand the playlist's M3U. */
    @Override void run(Intent intent) {
        super.run(intent);
        // Only intents for Audio520125_PlaylistManager get this extra step. The service is
        // created, made to handle this one intent and destroyed, so its M3U work is done before
        // run returns.
        if (intent.getComponent().getClassName().equals(Audio520125_PlaylistManager.class.getName()))
            Robolectric.buildIntentService(Audio520125_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package. The sound-entry test
     * moves it from MODE_ERRORED to MODE_ALLOWED partway through.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void theListShowsTheExpandedPlaylistAndATapPlaysTheRow() {
        List<String> titles = new ArrayList<>();
        // The last two titles come from the expanded M3U, so all four rows exist only after run
        // has handled the playlist manager's intent.
        for (int i = 0; i < 4; i++)
            titles.add(text(row(i), R.id.row_title));
        assertEquals(List.of("Intro", "Track One", "Mix One", "Mix Two"), titles);

        // Row 1 is Track One, so tapping it makes TRACK_ONE the current uri and swaps the play
        // button for pause.
        click(row(1));
        assertTrue(player.get().isPlaying());
        assertEquals(TRACK_ONE, player.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The title bar in the decor view shows exactly the service's now-playing text.
        assertEquals(player.get().getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void transportButtonsAndTheStopMenuActOnTheService() {
        // Starting at row 0 lets next move to Track One and prev come back to Intro.
        click(row(0));
        click(screen.findViewById(R.id.pause));
        assertTrue(player.get().isPaused());
        // STATE_CHANGED Paused brings the play button back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertTrue(player.get().isPlaying());
        click(screen.findViewById(R.id.next));
        assertEquals("Track One", player.get().getCurrentItem().title);
        click(screen.findViewById(R.id.prev));
        assertEquals("Intro", player.get().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The stop from the options menu is checked only after settle.
        settle();
        assertTrue(player.get().isStopped());
    }

    @Test
    public void theSeekBarMovesPlayback() {
        click(row(0));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag to 600 would. The main
        // looper is then idled so the seek reaches the player before its position is read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, player.get().getPosition());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptWhenTheScreenIsRecreated() {
        // Repeat steps from off to current song, then to all songs, and on to off again; shuffle
        // toggles. Each press is read back from its toast.
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());

        // After recreation, repeat goes on from all songs to off and shuffle from on to off. This
        // shows that both modes outlived the old activity.
        screen = controller.recreate().get();
        settle();
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
    }

    @Test
    public void theMenuSharesTheNowPlayingTextAndRefreshExpandsThePlaylistAgain() {
        // Tapped as the screen opens, before its M3U is expanded, Share names the app.
        controller.pause().stop().destroy();
        clearStatics();
        controller = Robolectric.buildActivity(Audio520125.class).setup();
        screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no current track, the share text is listening_to filled with the app name.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        settle();

        click(row(1));
        shadowOf(screen).clickMenuItem(R.id.share);
        // With a track playing, the text is listening_to filled with the now-playing text, then a
        // space and the track's uri.
        assertEquals(app.getString(R.string.listening_to, player.get().getNowPlayingText()) + " " + TRACK_ONE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Playlist before = player.get().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        Playlist after = player.get().getPlaylist();
        // Refresh loads a new Playlist object rather than changing the old one in place.
        assertNotSame(before, after);
        // The adapter serves the new playlist's own item objects, here the one at index 3.
        assertSame(after.getItem(3), ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3));
        // The current index, 1, and playback survive the swap.
        assertEquals(1, after.getCurrentIndex());
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() {
        // Registers an artist tag for TRACK_ONE's data source, so the info dialog for row 1 has an
        // artist to show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK_ONE), METADATA_KEY_ARTIST, "Sabyan");
        choose(1, 6);
        assertEquals("Track One", text(info(), R.id.title_text));
        assertEquals("Sabyan", text(info(), R.id.artist_text));
        assertEquals("Remote file", text(info(), R.id.description_text));
    }

    @Test
    public void aLookupInterruptedByRecreationRestartsBeforeThePlaylistIsLoadedAgain() {
        // An executor that drops its tasks leaves the lookup started by choose(0, 6) unfinished.
        // The executor is then made to run tasks inline, so the lookup restarted after recreation
        // completes at once.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, 6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = controller.recreate().get();
        // Android restores the checking dialog as the screen is recreated; Robolectric's showDialog
        // keeps no managed dialogs to restore, so the test shows it as the restore does.
        screen.showDialog(3);
        settle();
        // Intro, row 0's title, shows that the lookup ran again for the same row after recreation.
        assertEquals("Intro", text(info(), R.id.title_text));
    }

    /** The sound type of the last start of SetRingtoneService. */
    private int soundType() {
        // Returns 0 when the extra is absent.
        return startedService(SetRingtoneService.class).getIntExtra(SOUND_TYPE, 0);
    }

    @Test
    public void soundEntriesAskForWriteSettingsAndStorageThenStartTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED refuses WRITE_SETTINGS. Choosing entry 1 on row 0 therefore first shows a
        // dialog, whose positive button opens the system write-settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grant is in place before the result comes back. On that result the screen moves on
        // to ask for external storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is started while storage is still ungranted.
        assertNull(startedService(SetRingtoneService.class));
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result arrives with request code 1, the same number as the entry chosen. Only then
        // does the service start, with sound type 1.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, soundType());

        // Once both are granted, notification (2) and alarm (sound type 4) start the service at once.
        choose(0, 2);
        assertEquals(2, soundType());
        choose(0, 3);
        assertEquals(4, soundType());
    }

    @Test
    public void theShareEntrySendsTheTrackText() {
        choose(1, 4);
        assertEquals(app.getString(R.string.listening_to, "Track One " + TRACK_ONE),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDeleteActOnTheCache() throws Exception {
        AudioCacheService service = cache.get();
        // Row 1, a remote file, offers entry 11.
        assertNotNull(entry(1, 11));
        assertNull(entry(0, 12)); // a bundled asset has nothing to download
        // Entry 12 starts FileDownloader and marks the item QUEUED in the cache service. Entry 13
        // then sends FileDownloader its cancel action.
        choose(1, 12);
        assertNotNull(startedService(FileDownloader.class));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(TRACK_ONE).state);
        choose(1, 13);
        assertEquals("com.soldeno.sabyan.gambus.FileDownloader.action.CANCEL", startedService(FileDownloader.class).getAction());

        // A kept download is offered for deletion, which removes its file.
        File copy = new File(service.getFilePath(TRACK_ONE));
        // The cache's directory may not exist yet, so the parents are made before the one-byte
        // file is written at the path the cache reports.
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1});
        service.setItemPersistent(TRACK_ONE, true);
        // With the file present and marked persistent, entry 19 deletes the file and the cache no
        // longer lists the uri.
        choose(1, 19);
        assertFalse(copy.exists());
        assertFalse(service.isCached(TRACK_ONE));
    }

    @Test
    public void theCacheIsUnboundOnStopAndSyncedWhenItConnectsAgain() {
        controller.pause().stop();
        // Stopping the screen unbinds two service connections. The restart below binds the cache
        // again.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // A download whose file is gone goes back to NONE.
        cache.get().setItemStatus(TRACK_ONE, CacheItem.CacheState.DOWNLOADED);
        // Once reconnected and settled, the screen checks the DOWNLOADED item against its missing
        // file.
        controller.restart();
        settle();
        assertEquals(CacheItem.CacheState.NONE, cache.get().getItem(TRACK_ONE).state);
    }

    @Test
    public void anActionOnAnInvalidRowShowsItsErrorToast() {
        // A context item with an id that no entry uses falls through to the error toast.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 99, 0, "Share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
    }
}
