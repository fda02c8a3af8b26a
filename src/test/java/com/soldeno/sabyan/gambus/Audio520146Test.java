package com.soldeno.sabyan.gambus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio520146 as a user tries it, with its shipped playlist: Intro (asset), Track Two (file). */
@RunWith(RobolectricTestRunner.class)
public class Audio520146Test {
    private static final String FILE = "http://localhost:8089/track-2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private int handled;
    private Audio520146 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        wire(new Intent(AudioService.ACTION_START, null, app, AudioService.class), player.get());
        wire(new Intent(app, AudioCacheService.class), cache.get());
        screen = Robolectric.buildActivity(Audio520146.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        player.destroy();
        cache.destroy();
    }

    private void wire(Intent intent, android.app.Service service) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs what the screen asked of the player service, then lets the player prepare. */
    private void settle() {
        List<Intent> started = shadowApp.getAllStartedServices();
        for (; handled < started.size(); handled++)
            if (started.get(handled).getComponent().getClassName().equals(AudioService.class.getName()))
                player.get().onStartCommand(started.get(handled), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks the row's long-press menu entry of the given group (action). */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                entry = menu.getItem(i);
        screen.onContextItemSelected(entry);
        settle();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown track info dialog's view. */
    private View info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void listShowsThePlaylistTitles() {
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Intro", text(row(0), R.id.row_title));
        assertEquals("Track Two", text(row(1), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(0).performClick();
        settle();
        assertTrue(player.get().isPlaying());
        assertEquals("Intro", player.get().getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndNextActOnTheService() {
        row(0).performClick();
        settle();
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Track Two", player.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTagsOfAFileAndLocksTheScreenWhileShown() {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        choose(1, 6);
        assertEquals("Track Two", text(info(), R.id.title_text));
        assertEquals("Sabyan", text(info(), R.id.artist_text));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescriptionAlsoWhenTheAssetIsMissing() {
        choose(0, 6);
        assertEquals("Intro", text(info(), R.id.title_text));
        assertEquals("Bundled tone", text(info(), R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The screen's playlist entry now names an asset that is not bundled: the lookup fails.
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).uri = "missing.wav";
        choose(0, 6);
        assertEquals("Intro", text(info(), R.id.title_text));
        assertEquals("Bundled tone", text(info(), R.id.description_text));
        assertEquals(View.GONE, info().findViewById(R.id.artist_text).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());
    }

    @Test
    public void trackInfoLookupWithoutAnItemShowsItsToast() {
        screen.showDialog(3);
        settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
