/*
 * Turns live-stream timing, measured from a wall-clock anchor, into 0–1 seek-bar fractions:
 * domainMs sizes the bar, and fraction, bufferedFraction and expiredFraction place the playhead,
 * buffered end and expired span within it.
 */
package com.miteno.internal.live

import com.miteno.api.InternalMiteNoApi

@InternalMiteNoApi
object LiveProgress {

    fun atLiveEdge(isLive: Boolean, durationMs: Long, positionMs: Long, thresholdMs: Long): Boolean {
        if (!isLive) return false
        // A live stream with zero or negative duration always counts as at the live edge.
        if (durationMs <= 0L) return true
        return (durationMs - positionMs) <= thresholdMs
    }

    // Time elapsed since the anchor (plus non-negative latency), never shorter than the window duration.
    fun domainMs(anchorEpochMs: Long, wallClockMs: Long, latencyMs: Long, durationMs: Long): Long =
        (wallClockMs + latencyMs.coerceAtLeast(0L) - anchorEpochMs).coerceAtLeast(durationMs)

    fun fraction(anchorEpochMs: Long, playheadWallClockMs: Long, domainMs: Long): Float {
        if (domainMs <= 0L) return 0f
        return ((playheadWallClockMs - anchorEpochMs).toFloat() / domainMs).coerceIn(0f, 1f)
    }

    fun bufferedFraction(anchorEpochMs: Long, windowStartEpochMs: Long, bufferedMs: Long, domainMs: Long): Float {
        if (domainMs <= 0L) return 0f
        return ((windowStartEpochMs + bufferedMs - anchorEpochMs).toFloat() / domainMs).coerceIn(0f, 1f)
    }

    /**
     * Share of the domain lying before the window; for example, domain 120000 and duration 90000
     * give 0.25.
     */
    fun expiredFraction(domainMs: Long, durationMs: Long): Float {
        if (domainMs <= 0L) return 0f
        return ((domainMs - durationMs).toFloat() / domainMs).coerceIn(0f, 1f)
    }
}
