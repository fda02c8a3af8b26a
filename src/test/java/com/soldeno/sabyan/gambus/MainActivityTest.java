/*
 * Drives every launcher entry end to end. A MediaHost serves stubs/media on the port from the
 * mediahost.port property, the launcher list is clicked entry by entry, each screen that starts is
 * built and the services it started are run by hand, and then the first track row is tapped. The
 * player and cache services are created once and made bindable, so every screen binds to the same
 * AudioService, whose state the test reads. The finally block shuts down the screens, the services
 * and the host, and clears static state so that later tests start clean.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import host.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as the README's start command runs it: the stand-in media host from stubs/
 * serves the remote tracks, Robolectric hosts the app, and the launcher opens each playlist
 * screen, whose first track is played. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its shadow records both the services started by the screens and the intent-to-binder
     * mappings set up by bindable().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;

    @Test
    public void launcherOpensEachPlaylistScreenAndPlaysItsFirstTrack() throws Exception {
        MediaHost host = new MediaHost(Paths.get("stubs/media"), 32);
        // Port 8089 is used unless the mediahost.port system property gives another.
        host.start(Integer.getInteger("mediahost.port", 8089));
        // The host's part: the MediaPlayer stand-in needs a length for each data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        try {
            // Registered before any screen exists, so that a screen's bindService for these
            // actions connects to the single player and cache instances.
            bindable(player.get(), AudioService.ACTION_START, AudioService.class);
            bindable(cache.get(), "com.soldeno.sabyan.gambus.AudioCache.action.START", AudioCacheService.class);
            ListView list = launcher.get().getListView();
            // The launcher is expected to list exactly four playlist screens.
            assertEquals(4, list.getCount());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("Launcher entry: " + list.getItemAtPosition(i));
                shadowOf(list).performItemClick(i);
                // Under Robolectric the click only records the intent, so the test builds the
                // named activity class from that intent itself.
                Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                Activity screen = controller.get();
                // Building the screen queues service starts such as playlist manager jobs; running
                // them now fills the list before it is laid out.
                runStartedServices();
                System.out.println("  Screen: " + screen.getTitle());
                // Each screen's title must equal the launcher text that opened it.
                assertEquals(list.getItemAtPosition(i), screen.getTitle().toString());
                RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
                // An exact 480×1600 measure and layout makes the RecyclerView create its rows;
                // without it getChildCount would stay at 0.
                tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                tracks.layout(0, 0, 480, 1600);
                assertTrue(tracks.getChildCount() > 1);
                for (int t = 0; t < tracks.getChildCount(); t++)
                    System.out.println("  Track: " + text(tracks.getChildAt(t), R.id.row_title));
                // Tapping the first row queues a player command, and running the started services
                // then delivers it to the shared AudioService.
                tracks.getChildAt(0).performClick();
                runStartedServices();
                // The now-playing title is read from the decor view because it lives in the
                // controls outside the list.
                String nowPlaying = text(screen.getWindow().getDecorView(), R.id.track_title);
                System.out.println("  Now playing: " + nowPlaying + " (" + player.get().getState() + ")");
                assertEquals(text(tracks.getChildAt(0), R.id.row_title), nowPlaying);
                assertEquals(AudioService.PlayerState.Playing, player.get().getState());
                // Each screen is closed before the next entry is clicked, so every loop iteration
                // starts from the launcher alone.
                controller.pause().stop().destroy();
            }
        } finally {
            launcher.pause().stop().destroy();
            player.destroy();
            cache.destroy();
            host.stop();
            ScreenHarness.clearStatics();
        }
    }

    private void bindable(Service service, String action, Class<?> type) {
        Intent intent = new Intent(action, null, app, type);
        // Calls onBind directly to get the binder, then tells the shadow application to return it
        // for any bindService with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs what the screens started: player commands and playlist manager jobs. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // The queue is checked again after each intent, so services started while an earlier one
        // is handled are run too, until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService intents go to the one shared controller so that its player state
            // persists; each IntentService is built fresh, runs its intent and is destroyed; any
            // other type is ignored.
            if (type == AudioService.class)
                player.withIntent(intent).startCommand(0, 1);
            else if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            // Advances the main looper by 50 ms, so posted work and local broadcasts settle before
            // the next started service is run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
