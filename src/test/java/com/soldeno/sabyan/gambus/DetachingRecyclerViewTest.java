/*
 * Checks that a DetachingRecyclerView keeps its adapter while it sits in a live window and has
 * none once it is taken out of its parent. The activity provides the window, and the three-item
 * adapter gives the view rows to bind.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void dropsItsAdapterWhenDetached() {
        // setup() takes the activity through create, start and resume, so the root added below
        // lives in a resumed window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        // Adding the view to the attached root attaches it to the window, and the adapter must
        // survive that.
        root.addView(view);
        assertNotNull(view.getAdapter());
        // Removing the view detaches it from the window, which is the event the test expects to
        // clear the adapter.
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
