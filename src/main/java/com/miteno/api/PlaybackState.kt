package com.miteno.api

/**
 * Playback state emitted by [PlaybackListener.onStateChanged] and
 * returned by [MiteNo.state].
 */
public enum class PlaybackState {
    /**
     * Adding a value breaks every exhaustive `when` over this enum.
     */
    IDLE,
    BUFFERING,
    READY,
    ENDED,
}
