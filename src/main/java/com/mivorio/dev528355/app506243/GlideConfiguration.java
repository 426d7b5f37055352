package com.mivorio.dev528355.app506243;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override
  public final void a(f_2 builder) {
    // PREFER_ARGB_8888 favours 32-bit pixels, four bytes each.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
