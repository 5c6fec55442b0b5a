/*
 * Compares two qualities by height alone, tallest first; equal heights return 0.
 */
package com.miteno.core.internal.playback;

import com.miteno.api.VideoQuality;

import java.util.Comparator;

// Orders qualities by height, highest first.
public final class QualityHeightComparator implements Comparator<VideoQuality> {
  @Override public int compare(VideoQuality a, VideoQuality b) {
    // Arguments are swapped, so comparing 1080 against 720 gives a negative result.
    return Integer.compare(b.getHeight(), a.getHeight());
  }
}
