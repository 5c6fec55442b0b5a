/*
 * Result of a successful license check, holding payload fields or defaults.
 */
package com.miteno.core.internal.playback

internal data class Licensed(
    val licensee: String,
    val edition: String,
    val exp: String
) : PlaybackMarker
