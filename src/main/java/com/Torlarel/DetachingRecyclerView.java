package com.Torlarel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView( Context context ) {
        super( context );
    }

    public DetachingRecyclerView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public DetachingRecyclerView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    /**
     * Detach the Adapter, which will scrap all the holders, when we get detached from the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After super detaches the view, null with true recycles all existing holders, leaving no
        // adapter until one is set again.
        swapAdapter( null, true );
    }
}
