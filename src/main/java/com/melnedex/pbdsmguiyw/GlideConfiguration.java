package com.melnedex.pbdsmguiyw;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets the global Glide configuration.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Only the decode format is changed here; every other builder setting keeps its default.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 for better image quality, at the cost of more memory
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
