package com.miteno.core.internal.playback

import android.graphics.Bitmap

/**
 * Maps a playback position onto the matching thumbnail cue with a binary search and
 * returns its image, cropped to the cue's region when it has one.
 */
internal class ThumbnailLookup(
  private val track: ThumbnailTrack,
  private val positionMs: Long
) {
  suspend operator fun invoke(): Bitmap? {
    val cues = track.loadCues()

    // With no cues there is nothing to match, so no thumbnail is returned.
    val matching = if (cues.isEmpty()) {
      null
    } else {
      var low = 0
      var high = cues.lastIndex
      var found: ThumbnailCue? = null

      // Before the first cue, high ends at -1 and is coerced to 0, so the first cue is used.
      while (low <= high) {
        val mid = (low + high) / 2
        val cue = cues[mid]
        when {
          positionMs < cue.startMs -> high = mid - 1
          positionMs >= cue.endMs -> low = mid + 1
          else -> {
            found = cue
            break
          }
        }
      }

      // Between cues, fall back to the closest earlier one.
      found ?: cues.getOrNull(high.coerceAtLeast(0))
    } ?: return null

    val source = track.loadThumbnail(matching.imageUrl) ?: return null
    // Cues without a region get the whole, uncropped image.
    if (!matching.hasRegion) return source

    // Keeps the crop inside the image: width 100 with x 120 gives left 99 and width 1.
    val left = matching.x.coerceIn(0, source.width - 1)
    val top = matching.y.coerceIn(0, source.height - 1)
    return Bitmap.createBitmap(
      source,
      left,
      top,
      matching.width.coerceIn(1, source.width - left),
      matching.height.coerceIn(1, source.height - top)
    )
  }
}
