/*
 * Failed license check result carrying a human-readable reason.
 */
package com.miteno.core.internal.playback

internal data class Unlicensed(val reason: String) : PlaybackMarker
