/*
 * Exercises Audio520146 through ScreenHarness: the list, tap to play, pause and next, and the
 * track info dialog for a remote file, a bundled asset and a live stream. The info tests also
 * check that the screen orientation is locked while the dialog shows and unlocked once it is
 * closed. Only the stream test routes localhost:8089 to a MediaHost, and it stops the host before
 * reading the dialog.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import host.MediaHost;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio520146 as a user tries it, with its shipped playlist: Intro (asset), Track Two (file). */
@RunWith(RobolectricTestRunner.class)
public class Audio520146Test extends ScreenHarness<Audio520146> {
    /**
     * Uri of the Track Two row, used as the key for its artist tag.
     */
    private static final String FILE = "http://localhost:8089/track-2.wav";

    public Audio520146Test() {
        super(Audio520146.class);
    }

    /**
     * Dismisses the latest dialog through its positive button, then settles before the next check.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listShowsThePlaylistTitles() {
        // The shipped playlist has exactly two rows.
        assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Intro", text(row(0), R.id.row_title));
        assertEquals("Track Two", text(row(1), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        click(row(0));
        assertTrue(player.get().isPlaying());
        assertEquals("Intro", player.get().getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndNextActOnTheService() {
        click(row(0));
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Track Two", player.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTagsOfAFileAndLocksTheScreenWhileShown() {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        choose(1, 6);
        assertEquals("Track Two", text(info(), R.id.title_text));
        assertEquals("Sabyan", text(info(), R.id.artist_text));
        // Locked while the info dialog is up, and back to unspecified once it is closed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());
        closeInfo();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescriptionAlsoWhenTheAssetIsMissing() {
        choose(0, 6);
        assertEquals("Bundled tone", text(info(), R.id.description_text));
        closeInfo();

        // The screen's playlist entry now names an asset that is not bundled: the lookup fails.
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0)).uri = "missing.wav";
        // The uri was changed on the adapter's own item object, so this lookup asks for
        // missing.wav. The dialog still shows the entry's title and description and hides the
        // artist field.
        choose(0, 6);
        assertEquals("Intro", text(info(), R.id.title_text));
        assertEquals("Bundled tone", text(info(), R.id.description_text));
        assertEquals(View.GONE, info().findViewById(R.id.artist_text).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheHostsStats() throws IOException {
        // The row now names the stand-in host's live stream; localhost:8089 goes to it on a free port.
        MediaHost host = new MediaHost(Paths.get("stubs/media"), 32);
        routeShippedHostTo(new InetSocketAddress("127.0.0.1", host.start(0)));
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(1);
        // The adapter's item is turned in place into a STREAM at the host's stream path.
        item.type = AudioItem.Type.STREAM;
        item.uri = "http://localhost:8089/stream";
        try {
            choose(1, 6);
        } finally {
            // The host is stopped even if the lookup throws. The dialog text is read after it is
            // down.
            host.stop();
        }
        String stats = text(info(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
    }

    @Test
    public void trackInfoLookupWithoutAnItemShowsItsToast() {
        // Opening dialog 3 with no row picked leaves the lookup without an item, which shows as
        // the unable_to_get_track_info toast.
        screen.showDialog(3);
        settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
    }
}
