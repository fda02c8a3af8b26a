package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String REMOTE = "http://localhost:8089/track-2.wav";
    private static final String ID = "Audio520146/playlist_959503_245788_520146";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            else
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts one second and is prepared after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                filter(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.onBind(new Intent(AudioService.ACTION_START));
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        return filter;
    }

    /** The shipped two-track playlist of Audio520146: a bundled asset and a remote file. */
    private Playlist shippedPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = ID;
        return expander.fromResources(app, R.array.Audio520146_track_files,
                R.array.Audio520146_track_titles, R.array.Audio520146_track_descriptions,
                R.array.Audio520146_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesAndMovesToTheNextTrack() {
        Playlist playlist = shippedPlaylist();
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        playFor(20);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        send(service.getNextAction(), -1);
        playFor(20);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Preparing", "Playing"), states);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfTheLastTrackRepeatsAllOrStops() {
        Playlist playlist = shippedPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        playFor(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(1100);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        assertFalse(service.isPrepared());
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        service.setPlaylist(shippedPlaylist());
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(List.of(app.getString(R.string.audio_error_cannot_play, "Track Two")), errors);
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheTrack() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio520146_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "Track Two");
        Intent load = Audio520146_PlaylistManager.createLoadIntent(app, "Audio520146_playlist.json");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals("Track Two", service.getNowPlayingText());
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals(load.getAction(), sent.getAction());

        // The manager, having loaded the file, hands the playlist over from its worker thread.
        Playlist loaded = shippedPlaylist();
        AudioService.onPlaylistLoaded(loaded);
        playFor(20);
        assertTrue(service.getPlaylist().isSameInstance(loaded));
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aLoadedCopyOfThePlayingPlaylistKeepsTheCurrentTrack() {
        Playlist playing = shippedPlaylist();
        service.setPlaylist(playing);
        send(service.getPlayAction(), 1);
        playFor(20);

        Playlist copy = shippedPlaylist();
        AudioService.onPlaylistLoaded(copy);
        Playlist.sync();
        assertTrue(service.getPlaylist().isSameInstance(copy));
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, copy.playerState);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "another";
        Playlist other = expander.build();
        AudioService.onPlaylistLoaded(other);
        assertTrue(service.getPlaylist().isSameInstance(copy));
    }
}
