package com.miteno.core.internal.playback

internal class TokenRetryState {
    val clock: () -> Long = ClockSource.now
    /**
     * The default time to live is 25 minutes, which is 1,500,000 ms.
     */
    var ttlMs: Long = 25 * 60 * 1000L
    var lastFetchMs: Long? = null
    var retryCount: Int = 0
    var nextAttemptAtMs: Long = 0L
    var cachedTokenExpiryMs: Long? = null
    var valid: Boolean = true
    var sinkDecoderErrorStreak: Int = 0
}
