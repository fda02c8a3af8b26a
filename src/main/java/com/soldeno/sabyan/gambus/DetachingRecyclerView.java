package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches itself from its Adapter when it gets detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Detach the adapter when this view gets detached from the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Called after super. Passing true recycles the current item views; dropping the adapter
        // also unregisters this view's observer, so the adapter stops referencing a detached view.
        swapAdapter(null, true);
    }
}
