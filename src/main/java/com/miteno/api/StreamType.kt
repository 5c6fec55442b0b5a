package com.miteno.api

/** Stream type discriminator. */
public enum class StreamType {
    /** Video-on-demand. */
    VOD,

    /** Live linear stream. */
    LIVE,

    /** Live with a DVR window. */
    LIVE_DVR,
}
