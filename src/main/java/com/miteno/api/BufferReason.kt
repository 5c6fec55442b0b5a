package com.miteno.api

/** Why a buffering phase started. */
enum class BufferReason {
    /** First buffer for this item. */
    INITIAL,
    /** A seek. */
    SEEK,
    /** Rebuffering during playback. */
    REBUFFER
}
