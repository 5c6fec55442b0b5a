package com.miteno.api

/** Důvod recovery attemptu. */
public enum class RecoveryReason {
    /** Retry po DRM license renewal. */
    DRM_RENEWAL_AFTERSHOCK,

    /** Restart kodeku. */
    CODEC_RESTART,

    /** Reset live okna. */
    LIVE_WINDOW_RESET,
}
