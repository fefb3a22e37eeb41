package com.melnedex.pbdsmguiyw;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Sets the global Glide configuration.
 */
public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed here; every other builder setting keeps its default.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 for better image quality, at the cost of more memory
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
