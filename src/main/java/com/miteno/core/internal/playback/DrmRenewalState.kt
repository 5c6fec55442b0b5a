/*
 * Plain mutable holder of DRM renewal bookkeeping: monotonic clock, TTL, pause time, renewal
 * counters and timestamps, validity and a decoder-error streak.
 */
package com.miteno.core.internal.playback

internal class DrmRenewalState {
    val clock: () -> Long = ClockSource.now
    var ttlMs: Long = MiteNoImpl.DEFAULT_DRM_TTL_MS
    var pausedAtMs: Long? = null
    var reactiveRenewalCount: Int = 0
    var renewalWindowStartMs: Long = 0L
    var lastRenewalAtMs: Long? = null
    var valid: Boolean = true
    var sinkDecoderErrorStreak: Int = 0
}
