package com.mivorio.dev886230.app1014075;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Images are decoded as ARGB_8888 instead of the library default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
