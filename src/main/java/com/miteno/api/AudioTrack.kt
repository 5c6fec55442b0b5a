package com.miteno.api

/**
 * An audio track available on the current item.
 */
class AudioTrack(
    /** Stable identifier. */
    val id: String,
    /** Language tag, or null when unknown. */
    val language: String?,
    /** Human-readable label, or null. */
    val label: String?,
    /** Channel count (e.g. 2 = stereo, 6 = 5.1). */
    val channelCount: Int,
    /** Whether this is the currently-selected track. */
    val isSelected: Boolean
) {
    /**
     * A plain class, not a data class, so equality is by identity; this override only gives
     * readable output.
     */
    override fun toString(): String =
        "AudioTrack(id=$id, language=$language, label=$label, channels=$channelCount, selected=$isSelected)"
}
