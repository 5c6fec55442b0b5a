package com.miteno.core.internal.playback

internal class TokenRetryState {
    val clock: () -> Long = ClockSource.now
    var ttlMs: Long = MiteNoImpl.DEFAULT_DRM_TTL_MS
    var lastFetchMs: Long? = null
    var retryCount: Int = 0
    var nextAttemptAtMs: Long = 0L
    var cachedTokenExpiryMs: Long? = null
    var valid: Boolean = true
    var sinkDecoderErrorStreak: Int = 0
}
