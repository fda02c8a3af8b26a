/*
 * Runs a playlist screen under Robolectric with its real player and cache services behind its
 * binds, and drives it as a user would. setUp builds both services, registers their binders for
 * bindService, launches the screen and settles it; tearDown ends the screen, then the services,
 * then resets statics and the proxy selector. Each action (click, choose) is followed by settle,
 * which passes the start requests the screen queued to the player and advances the main looper.
 * The field handled is the shared cursor into the started-services list, so no request is run
 * twice.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * What the playlist screen tests share: the screen started with its player and cache services
 * bound (the real services), the user's ways to act on it, and its end after each test.
 */
abstract class ScreenHarness<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    private final Class<A> screenClass;
    ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;
    ActivityController<A> controller;
    A screen;
    /**
     * Index of the first queued start request not yet passed to run; it only grows during a test.
     */
    private int handled;
    /**
     * Default selector saved before the first reroute; null means none was replaced, so tearDown
     * leaves the default alone.
     */
    private ProxySelector systemProxies;

    ScreenHarness(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // Every source reports a 60000 ms duration and a 10 ms preparation delay, so the player
        // can prepare any track without real media; 10 ms fits inside one 50 ms settle step.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // AsyncTasks run at once on the calling thread, so their work is done before the action
        // that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binders must be registered before the screen is set up, so binds made during its setup
        // already reach these service objects.
        wire(new Intent(AudioService.ACTION_START, null, app, AudioService.class), player.get());
        wire(new Intent("com.soldeno.sabyan.gambus.AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Runs the start requests the screen queued while launching.
        settle();
    }

    /** Ends the screen and the services, so that no receiver or static of theirs meets a later test. */
    @After
    public void tearDown() {
        // The screen is ended before the services, so it stops using them before they are
        // destroyed.
        controller.pause().stop().destroy();
        player.destroy();
        cache.destroy();
        clearStatics();
        if (systemProxies != null)
            ProxySelector.setDefault(systemProxies);
    }

    /** Sends the requests for the shipped entries' host, localhost:8089, to the given address until tearDown. */
    void routeShippedHostTo(InetSocketAddress address) {
        // Only the first default is saved, so repeated reroutes still restore the original
        // selector.
        if (systemProxies == null)
            systemProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return List.of(uri.getPort() == 8089 ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }
            // Failures are ignored, so the request's own error is what the test sees.
            @Override public void connectFailed(URI uri, SocketAddress socket, IOException e) { }
        });
    }

    /** Forgets what the app keeps in statics across tests: the screens' cache map and the managers' playlists. */
    static void clearStatics() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio520125_PlaylistManager.setCurrentPlaylist(null);
        Audio520146_PlaylistManager.setCurrentPlaylist(null);
        Audio520152_PlaylistManager.setCurrentPlaylist(null);
        Audio520154_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * bindService calls for this intent's component get the binder from the service's own onBind,
     * so the screen talks to the service object the test holds.
     */
    private void wire(Intent intent, Service service) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs a service start the screen asked for: the player's. */
    void run(Intent intent) {
        // Cache service starts only advance the cursor; the player's onStartCommand gets flags 0
        // and start id 1 every time.
        if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
            player.get().onStartCommand(intent, 0, 1);
    }

    /** Runs what the screen asked of the services, then lets the player prepare, until it asks no more. */
    void settle() {
        do {
            // Requests queued while running these are picked up on the next pass through the loop
            // condition.
            for (List<Intent> started = shadowApp.getAllStartedServices(); handled < started.size(); handled++)
                run(started.get(handled));
            // 50 ms covers the 10 ms preparation, so a player that began preparing in this pass is
            // prepared before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (handled < shadowApp.getAllStartedServices().size());
    }

    /** The last start request of the service. */
    Intent startedService(Class<?> service) {
        // Gives null when the service was never started.
        Intent last = null;
        for (Intent i : shadowApp.getAllStartedServices())
            if (i.getComponent().getClassName().equals(service.getName()))
                last = i;
        return last;
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    void click(int id) {
        click(view(id));
    }

    void click(View view) {
        view.performClick();
        settle();
    }

    /** The row's view, with the list laid out tall enough for every row. */
    View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Rows exist only after layout, so the list is measured and laid out at 480 by 800 px; a
        // row that does not fit has no holder, and .itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's long-press menu entry of the given group (action), or null when not offered. */
    MenuItem entry(int position, int group) {
        // The menu is filled by the row's own context-menu listeners, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The first item in the group wins; later items of the same group are never returned.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    void choose(int position, int group) {
        // Fails unless the screen reports the item as handled.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        settle();
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown track info dialog's view. */
    View info() {
        // Fails when the latest dialog is already dismissed instead of reading a view that is no
        // longer shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
