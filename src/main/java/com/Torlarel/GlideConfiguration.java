/*
 * Configures Glide through its module hooks: it only changes the builder's decode format, and it
 * adds no components.
 */
package com.Torlarel;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /** Decode images as ARGB_8888. */
    @Override
    public final void applyOptions( Context context, GlideBuilder builder ) {
        builder.setDecodeFormat( DecodeFormat.PREFER_ARGB_8888 );
    }

    /**
     * Left empty, so Glide keeps its default registered components.
     */
    @Override
    public final void registerComponents( Context context, Glide glide ) {
    }
}
