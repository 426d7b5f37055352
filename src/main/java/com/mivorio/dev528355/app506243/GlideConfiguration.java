/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding bitmaps and registers no extra
 * components.
 */
package com.mivorio.dev528355.app506243;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
  @Override
  public final void applyOptions(android.content.Context context, GlideBuilder builder) {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
  }
}
