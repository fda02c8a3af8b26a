/*
 * Exercises the four playlist managers as IntentServices that expand, save and load a playlist
 * file and report the outcome through local broadcasts. setUp registers one receiver for every
 * broadcast name under each manager's prefix. run() and expand() build an action intent from a
 * prefix, execute it on the test thread, idle the main looper, and then return or check the
 * broadcast actions. All four managers are given the same file name and the same track resource
 * arrays, so tearDown must clear static state between tests.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The same extra key prefix is used for every manager, so the same keys work with any of the
     * four.
     */
    private static final String EXTRA = "com.soldeno.sabyan.gambus.PlaylistManager.extra.";
    /**
     * Set as the expander's playlistId and later expected back as the playlist's folder.
     */
    private static final String ID = "Audio520146/playlist_959503_245788_520146";
    /**
     * A single file name shared by all managers, which is why one manager can read the file
     * another one wrote.
     */
    private static final String FILE = "Audio520146_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Audio520152's manager exposes its prefix through getPrefix instead of getActionPrefix.
        for (String prefix : new String[] {Audio520125_PlaylistManager.getActionPrefix(), Audio520146_PlaylistManager.getActionPrefix(),
                Audio520152_PlaylistManager.getPrefix(), Audio520154_PlaylistManager.getActionPrefix()})
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ScreenHarness.clearStatics();
    }

    /**
     * The extras come as key and value pairs, and every value is parsed as a long; an odd count
     * such as three makes extras[i + 1] run past the end and throw.
     */
    private List<String> run(Class<? extends android.app.IntentService> manager, String prefix, String action, String... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], Long.parseLong(extras[i + 1]));
        // Cleared first so that the result holds only this run's broadcasts; callers also read
        // received.get(0) afterwards.
        received.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : received)
            actions.add(broadcast.getAction().substring(prefix.length()));
        return actions;
    }

    /** What a screen does when its playlist file is missing or old: expand its current playlist and save it. */
    private void expand(Class<? extends IntentService> manager, String prefix, Consumer<Playlist> setCurrent) {
        // The expander's result becomes the manager's current playlist before EXPAND is sent,
        // because EXPAND works on that current playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = ID;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setCurrent.accept(expander.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        // The Audio520146 arrays are used whatever the manager, so every expansion yields the same
        // tracks.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio520146_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio520146_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio520146_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio520146_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving requested, the manager must broadcast EXPANDED and then SAVED, in that
        // order, which the two checks below require.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        received.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
    }

    @Test
    public void expandSavesAndAFreshLoadGivesTheSamePlaylist() {
        expand(Audio520146_PlaylistManager.class, Audio520146_PlaylistManager.getActionPrefix(), Audio520146_PlaylistManager::setCurrentPlaylist);
        Playlist expanded = Audio520146_PlaylistManager.getCurrentPlaylist();
        // The Audio520146 arrays are expected to expand into two tracks.
        assertEquals(2, expanded.size());
        assertEquals(ID, expanded.folder);
        assertTrue(app.getFileStreamPath(FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, Audio520146_PlaylistManager.getStatus(app));
        // Index and shuffle are changed after the first save and then saved again, so the later
        // load must bring back these new values.
        expanded.setCurrentIndex(1);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.shuffle();
        run(Audio520146_PlaylistManager.class, Audio520146_PlaylistManager.getActionPrefix(), "SAVE");

        String prefix = Audio520146_PlaylistManager.getActionPrefix();
        assertEquals(List.of("broadcast.PLAYLIST_LOADED"),
                run(Audio520146_PlaylistManager.class, prefix, "LOAD", "MAX_AGE_MILLISECS", "60000"));
        assertEquals(PlaylistStatus.FRESH, Audio520146_PlaylistManager.getStatus(app));
        Playlist loaded = Audio520146_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match by content, be a new object, and keep the shuffled order.
        assertTrue(loaded.matches(expanded) && !loaded.isSameInstance(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(ID, loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }
    }

    @Test
    public void aStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // Audio520152's manager saves the current playlist, then loads it past its maximum age.
        String prefix = Audio520152_PlaylistManager.getPrefix();
        expand(Audio520152_PlaylistManager.class, prefix, Audio520152_PlaylistManager::setCurrentPlaylist);
        assertEquals(List.of("broadcast.PLAYLIST_SAVED"), run(Audio520152_PlaylistManager.class, prefix, "SAVE"));
        // Sleeping 20 ms and then loading with a maximum age of 5 ms makes the file at least 20 ms
        // old, which is more than 5, so its status must be STALE.
        Thread.sleep(20);
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"),
                run(Audio520152_PlaylistManager.class, prefix, "LOAD", "MAX_AGE_MILLISECS", "5"));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio520152_PlaylistManager.readStatus(app));

        // The delete must succeed, or the NOT_FOUND checks below would not test a missing file.
        assertTrue(app.getFileStreamPath(FILE).delete());
        // No MAX_AGE extra is sent here; the missing file alone has to yield NOT_FOUND.
        run(Audio520152_PlaylistManager.class, prefix, "LOAD");
        assertEquals(PlaylistStatus.NOT_FOUND, Audio520152_PlaylistManager.readStatus(app));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file that is not a saved playlist is not loaded either, so the screen expands anew.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), run(Audio520152_PlaylistManager.class, prefix, "LOAD"));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A second manager reading the same broken file must also record ERROR_LOADING.
        run(Audio520154_PlaylistManager.class, Audio520154_PlaylistManager.getActionPrefix(), "LOAD");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio520154_PlaylistManager.readStatus(app));
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistToThePlayer() {
        // A single player serves all four expansions, and each one must leave the player holding
        // that manager's current playlist object, not a copy.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        AudioService service = player.get();
        expand(Audio520125_PlaylistManager.class, Audio520125_PlaylistManager.getActionPrefix(),
                p -> { Audio520125_PlaylistManager.setCurrentPlaylist(p); service.setPlaylist(p); });
        assertTrue(service.getPlaylist().isSameInstance(Audio520125_PlaylistManager.getCurrentPlaylist()));
        expand(Audio520146_PlaylistManager.class, Audio520146_PlaylistManager.getActionPrefix(),
                p -> { Audio520146_PlaylistManager.setCurrentPlaylist(p); service.setPlaylist(p); });
        assertTrue(service.getPlaylist().isSameInstance(Audio520146_PlaylistManager.getCurrentPlaylist()));
        expand(Audio520152_PlaylistManager.class, Audio520152_PlaylistManager.getPrefix(),
                p -> { Audio520152_PlaylistManager.setCurrentPlaylist(p); service.setPlaylist(p); });
        assertTrue(service.getPlaylist().isSameInstance(Audio520152_PlaylistManager.getCurrentPlaylist()));
        expand(Audio520154_PlaylistManager.class, Audio520154_PlaylistManager.getActionPrefix(),
                p -> { Audio520154_PlaylistManager.setCurrentPlaylist(p); service.setPlaylist(p); });
        assertTrue(service.getPlaylist().isSameInstance(Audio520154_PlaylistManager.getCurrentPlaylist()));
        player.destroy();
    }
}
