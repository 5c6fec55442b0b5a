/*
 * An immutable value for a thumbnail shown over a time span, with an optional image region.
 */
package com.miteno.core.internal.playback

internal data class ThumbnailCue(
    val startMs: Long,
    val endMs: Long,
    val imageUrl: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val hasRegion: Boolean,
)
