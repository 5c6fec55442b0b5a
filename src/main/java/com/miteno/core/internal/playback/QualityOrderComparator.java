/*
 * Orders qualities tallest first and breaks height ties by highest bitrate; the height step comes
 * from the supplied comparator.
 */
package com.miteno.core.internal.playback;

import com.miteno.api.VideoQuality;

import java.util.Comparator;

// Orders qualities by height, then by bitrate, highest first.
public final class QualityOrderComparator implements Comparator<VideoQuality> {
    public final QualityHeightComparator heightComparator;

    public QualityOrderComparator(QualityHeightComparator heightComparator) {
        this.heightComparator = heightComparator;
    }

    @Override public int compare(VideoQuality a, VideoQuality b) {
        int h = heightComparator.compare(a, b);
        // Bitrate matters only on a height tie: two 720 entries at 3000 and 1500 put 3000 first.
        if (h != 0) return h;
        return Integer.compare(b.getBitrate(), a.getBitrate());
    }
}
