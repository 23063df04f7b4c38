package com.mivorio.dev452380.app449667;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
		// This prefers 32-bit ARGB bitmaps, which keep alpha and full colour at twice the memory
		// per pixel of RGB_565.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
