package com.soldeno.sabyan.gambus;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio520146 as a user tries it, with its shipped playlist: Intro (asset), Track Two (file). */
@RunWith(RobolectricTestRunner.class)
public class Audio520146Test extends ScreenHarness<Audio520146> {
    private static final String FILE = "http://localhost:8089/track-2.wav";

    public Audio520146Test() {
        super(Audio520146.class);
    }

    /** The shown track info dialog's view. */
    private View info() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listShowsThePlaylistTitles() {
        assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Intro", text(row(0), R.id.row_title));
        assertEquals("Track Two", text(row(1), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(0).performClick();
        settle();
        assertTrue(player.get().isPlaying());
        assertEquals("Intro", player.get().getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndNextActOnTheService() {
        row(0).performClick();
        settle();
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
