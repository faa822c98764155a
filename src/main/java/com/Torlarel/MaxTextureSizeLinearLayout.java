package com.Torlarel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that records the maximum bitmap size supported by the
 * hardware-accelerated canvas it is drawn on, in static fields.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
        // A LinearLayout does not call onDraw by default. Clearing the flag lets it run once to
        // read the canvas limits.
        setWillNotDraw( false );
    }

    public MaxTextureSizeLinearLayout( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        setWillNotDraw( false );
    }

    /**
     * Record the canvas's maximum bitmap size, then stop drawing this view.
     * @param canvas the canvas to query with its maximum supported sizes.
     */
    @Override
    public void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        // The maximum-size queries need API 14, and only a hardware-accelerated canvas is read.
        // Otherwise the fields are left unchanged.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated() ) {
            MaxBitmapSize.width = canvas.getMaximumBitmapWidth();
            MaxBitmapSize.height = canvas.getMaximumBitmapHeight();
        }
        // Turns drawing off after the first pass, whether or not sizes were recorded.
        setWillNotDraw( true );
    }
}
