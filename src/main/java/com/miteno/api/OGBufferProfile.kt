package com.miteno.api

/**
 * Standby-buffer profile: a byte target and a maximum buffer duration.
 * Construction enforces [targetBufferBytes] ≥ 2MB and [maxBufferMs] ≥ 1s.
 */
class OGBufferProfile(
    val targetBufferBytes: Int,
    val maxBufferMs: Int,
) {
    /**
     * Violations throw IllegalArgumentException, so no profile below 2_097_152 bytes or 1000 ms
     * can be constructed.
     */
    init {
        require(targetBufferBytes >= 2 * 1024 * 1024) { "standby buffer must be at least 2MB" }
        require(maxBufferMs >= 1_000) { "standby maxBufferMs must be at least 1000" }
    }

    /**
     * 8 × 1024 × 1024 = 8_388_608 bytes and 10_000 ms, both above the init minimums.
     */
    companion object {
        /** Vertical-feed standby profile (8MB/10s). */
        val VERTICAL_FEED_STANDBY = OGBufferProfile(
            targetBufferBytes = 8 * 1024 * 1024,
            maxBufferMs = 10_000,
        )
    }
}
