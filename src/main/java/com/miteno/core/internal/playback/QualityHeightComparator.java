package com.miteno.core.internal.playback;

import com.miteno.api.VideoQuality;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders qualities by height, highest first.
public final class QualityHeightComparator implements Comparator<VideoQuality> {
  @Override public int compare(VideoQuality a, VideoQuality b) {
    // The arguments are swapped so taller qualities sort first, e.g. 1080 before 720.
    return ComparisonsKt.compareValues(b.getHeight(), a.getHeight());
  }
}
