package com.miteno.core.internal.playback

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Caches decoded thumbnail images by URL, bounded by their total byte size.
 */
internal class BitmapCache : LruCache<String, Bitmap>(24 * 1024 * 1024) {
  /**
   * Counts bytes, so one 320x180 ARGB_8888 image uses 230,400 of the budget.
   */
  override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
