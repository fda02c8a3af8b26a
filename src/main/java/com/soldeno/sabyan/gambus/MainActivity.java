/*
 * Shows a list of screen titles and starts the matching screen when a row is tapped. SCREENS and
 * TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i].
 */
package com.soldeno.sabyan.gambus;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {
    /**
     * This must stay the same length and order as TITLES, because the tapped position indexes it
     * directly.
     */
    private static final Class<?>[] SCREENS = {Audio520125.class, Audio520146.class, Audio520152.class, Audio520154.class};
    private static final int[] TITLES = {R.string.Audio520125_activity_title, R.string.Audio520146_activity_title,
            R.string.Audio520152_activity_title, R.string.Audio520154_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved at creation, so a language change shows up only when the activity is
        // recreated.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
            titles[i] = getString(TITLES[i]);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
