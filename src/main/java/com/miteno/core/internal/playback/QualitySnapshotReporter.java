package com.miteno.core.internal.playback;

import com.miteno.api.AnalyticsEvent;
import com.miteno.api.LiveInfo;

/**
 * Snapshot reporter — dispatches an {@link AnalyticsEvent.QualitySnapshot} carrying
 * the current position, buffered duration, bandwidth estimate, dropped frames,
 * live latency and live-edge flag, then reschedules itself every 10 seconds.
 */
public final class QualitySnapshotReporter implements Runnable {
    /** Owning listener; supplies the player, the dispatch callback, live info and the handler. */
    public final PlaybackAnalyticsListener source;

    public QualitySnapshotReporter(PlaybackAnalyticsListener source) {
        this.source = source;
    }

    @Override
    public void run() {
        long position = source.player.getCurrentPosition();
        long bufferedDuration = source.player.getTotalBufferedDuration();
        // The provider may return null; latency and the live-edge flag are then both reported as
        // null.
        LiveInfo info = source.liveInfoProvider.invoke();
        // A negative latency means it is not known.
        Long latencyMs = null;
        if (info != null) {
            long latency = info.getLatencyMs();
            if (latency >= 0) {
                latencyMs = latency;
            }
        }
        source.dispatch.invoke(new AnalyticsEvent.QualitySnapshot(
                position,
                bufferedDuration,
                source.bandwidthEstimateBps,
                source.totalDroppedFrames,
                latencyMs,
                info != null ? info.getAtLiveEdge() : null));
        // Each run posts the next one 10 seconds later on the same handler, so reporting repeats
        // until this runnable is removed from it.
        source.handler.postDelayed(this, 10_000);
    }
}
