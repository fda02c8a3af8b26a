/*
 * Builds a minimal Screen on AndromoActivity with the audio_main layout and checks what the base
 * supplies. These are the toolbar title and swatch colours, Up navigation to the first parent
 * class that resolves, and PlaylistAdapter rows that mark the current track and route taps and
 * long presses to the listeners. ConnectivityUtils' reading of the active network and the Wi-Fi
 * state is checked as well. Screen records its swatch colours and every click and menu position
 * for the assertions, and tearDown closes whatever activity a test built.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The screens' shared base: AndromoActivity, PlaylistAdapter and ConnectivityUtils. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /**
     * Fills in the hooks that AndromoActivity calls and acts as both adapter listeners.
     */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        int swatchColor, swatchText;
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();

        @Override public void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            // The title resource is expected to read "Playlist Four".
            setToolbarTitle(R.string.Audio520154_activity_title);
            ((android.view.ViewStub) findViewById(R.id.music_controls)).inflate();
        }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Up is allowed only when the theme supports "material"; the Up test relies on that being
         * true.
         */
        @Override protected boolean isParentReachable() { return ThemeHelper.supportsTheme(this, "material"); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return "screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        /**
         * The names are tried in order, and "no.Such" cannot be loaded, so Up is expected to fall
         * through to Parent.
         */
        @Override public String[] getParentClassNamesArray() { return new String[] {"no.Such", Parent.class.getName()}; }
        @Override protected void onToolbarSwatchReady(int color, int textColor) {
            // The controls exist by now, as the screens' casts need.
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(color);
            swatchColor = color;
            swatchText = textColor;
        }
        @Override public void onItemClick(int position) { clicks.add(position); }
        @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            menus.add(position);
            // The item id is the row position, placed in group 6.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * An empty activity that exists only as the target of Up.
     */
    public static class Parent extends android.app.Activity { }

    private ActivityController<Screen> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void toolbarGetsTitleColorsAndUpLeadsToTheParent() {
        // The controller is kept in a field so that tearDown closes the activity even when an
        // assertion fails.
        Screen screen = (controller = Robolectric.buildActivity(Screen.class).setup()).get();
        assertEquals("Playlist Four", screen.getSupportActionBar().getTitle().toString());
        // With the swatch test hook, the colour is expected to equal app_primary.
        assertEquals(screen.getResources().getColor(R.color.app_primary), screen.swatchColor);
        assertEquals(Color.WHITE, screen.swatchText); // ThemeOverlay.AppCompat.Dark.ActionBar

        // Clicking home must start Parent with CLEAR_TOP and finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Parent.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adapterShowsTracksMarksTheCurrentOneAndRoutesTapsAndMenus() {
        Screen screen = (controller = Robolectric.buildActivity(Screen.class).setup()).get();
        // The Audio520154 arrays give three tracks, which matches the three rows checked below.
        Playlist playlist = new Playlist.PlaylistExpander(screen).fromResources(screen,
                R.array.Audio520154_track_files, R.array.Audio520154_track_titles,
                R.array.Audio520154_track_descriptions, R.array.Audio520154_track_types).build();
        playlist.setCurrentIndex(1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(screen));
        PlaylistAdapter adapter = new PlaylistAdapter(screen, screen, screen, null, R.layout.audio_list_row_audio520154);
        list.setAdapter(adapter);
        // The playlist is set after the adapter is attached, so the layout below is the first time
        // the rows are bound.
        adapter.setPlaylist(playlist);
        // An exact 480×800 measure and layout makes the list create all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Track Four", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote file", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // The row at current index 1 is activated, and the others are not.
        assertTrue(row.isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertSame(playlist.getItem(2), adapter.getItem(2));
        // A position past the last track returns null.
        assertNull(adapter.getItem(3));

        // A tap on row 2 reaches onItemClick(2), and a long press on row 0 must be handled and
        // reach onCreateTrackContextMenu(0).
        list.getChildAt(2).performClick();
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals(List.of(2), screen.clicks);
        assertEquals(List.of(0), screen.menus);
    }

    @Test
    public void connectivityFollowsTheActiveNetworkAndWifiState() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi radio state is checked on its own, apart from the active network.
        wifi.setWifiEnabled(true);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi active network with Wi-Fi enabled counts as Wi-Fi connected.
        assertTrue(ConnectivityUtils.isWifiConnected());
        assertTrue(ConnectivityUtils.isNetworkAvailable());

        wifi.setWifiEnabled(false);
        // Turning Wi-Fi off reads as not connected even though the active network still says
        // Wi-Fi.
        assertFalse(ConnectivityUtils.isWifiConnected());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        wifi.setWifiEnabled(true);
        // When the active network is mobile, enabled Wi-Fi is not enough, yet a network is still
        // available.
        assertFalse(ConnectivityUtils.isWifiConnected());
        assertTrue(ConnectivityUtils.isNetworkAvailable());

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network at all, no network counts as available.
        assertFalse(ConnectivityUtils.isNetworkAvailable());
    }
}
