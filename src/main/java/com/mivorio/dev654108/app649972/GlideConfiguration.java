package com.mivorio.dev654108.app649972;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images as 32-bit ARGB, trading memory for quality.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
