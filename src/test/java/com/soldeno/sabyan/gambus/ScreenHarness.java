package com.soldeno.sabyan.gambus;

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
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the playlist screen tests share: the screen started with its player and cache services
 * bound (the real services), and the user's ways to act on it.
 */
abstract class ScreenHarness<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    private final Class<A> screenClass;
    ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;
    ActivityController<A> controller;
    A screen;
    private int handled;

    ScreenHarness(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        wire(new Intent(AudioService.ACTION_START, null, app, AudioService.class), player.get());
        wire(new Intent("com.soldeno.sabyan.gambus.AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        settle();
    }

    @After
    public void tearDown() {
        player.destroy();
        cache.destroy();
    }

    private void wire(Intent intent, Service service) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs what the screen asked of the player service, then lets the player prepare. */
    void settle() {
        List<Intent> started = shadowApp.getAllStartedServices();
        for (; handled < started.size(); handled++)
            if (started.get(handled).getComponent().getClassName().equals(AudioService.class.getName()))
                player.get().onStartCommand(started.get(handled), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's long-press menu entry of the given group (action), or null when not offered. */
    MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    void choose(int position, int group) {
        screen.onContextItemSelected(entry(position, group));
        settle();
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
