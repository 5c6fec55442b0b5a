package com.miteno.api

/** Subtitle / caption track at a separate URL. */
public class SubtitleSource(
    /** Subtitle URL. */
    public val url: String,

    /** Language code, e.g. `"en"`. */
    public val language: String,

    /** Human-readable label, or `null`. */
    public val label: String? = null,

    /** Whether this track is the default one. */
    public val isDefault: Boolean = false,
)
