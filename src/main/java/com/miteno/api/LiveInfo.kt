package com.miteno.api

/**
 * Live-only playback state.
 *
 * [playheadWallClockMs] is the player's wall-clock position, or null when
 * unknown.
 */
class LiveInfo(
    val streamType: StreamType,
    /** DVR window length in milliseconds. */
    val dvrWindowMs: Long,
    /** Playhead is at the stream's live edge. */
    val atLiveEdge: Boolean,
    /** Latency behind the live edge in milliseconds. */
    val latencyMs: Long,
    val playheadWallClockMs: Long? = null
) {
    /**
     * Not a data class, so equality is by identity. An unknown wall-clock position prints as null.
     */
    override fun toString(): String =
        "LiveInfo(streamType=$streamType, dvrWindowMs=$dvrWindowMs, atLiveEdge=$atLiveEdge, " +
            "latencyMs=$latencyMs, wallClock=$playheadWallClockMs)"
}
