package com.miteno.core.internal.playback;

import java.util.Comparator;

// Orders cues by ascending start time.
public final class AscendingKeyComparator implements Comparator<ThumbnailCue> {
    /**
     * Equal start times compare as 0, so a stable sort keeps their input order.
     */
    @Override
    public int compare(ThumbnailCue a,ThumbnailCue b){return Long.compare(a.getStartMs(),b.getStartMs());}
}
