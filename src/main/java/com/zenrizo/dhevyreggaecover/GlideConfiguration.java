package com.zenrizo.dhevyreggaecover;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

  @Override
  public final void a(GlideBuilder builder) {
    // ARGB_8888 uses four bytes per pixel, favouring colour quality over memory.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
