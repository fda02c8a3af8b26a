package com.soldeno.sabyan.gambus;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that makes images decode as ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder context) {
        // Every builder passed here prefers 32-bit ARGB bitmaps, keeping alpha and full colour
        // depth.
        context.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
