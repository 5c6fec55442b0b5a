/*
 * Read-only video quality level with size, bitrate and selection flag; only this module constructs
 * it.
 */
package com.miteno.api

/**
 * A video quality level.
 */
class VideoQuality internal constructor(
  val id: String,
  val width: Int,
  val height: Int,
  val bitrate: Int,
  val isSelected: Boolean
) {
  override fun toString(): String =
    "VideoQuality(id=$id, ${width}x$height, bitrate=$bitrate, selected=$isSelected)"
}
