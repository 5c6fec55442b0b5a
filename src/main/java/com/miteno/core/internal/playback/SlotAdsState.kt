package com.miteno.core.internal.playback

/**
 * State of a [SlotAdsBridge] session.
 *
 * - [NO_SESSION] — no session; every provider callback is dropped.
 * - [CUE_WAIT] — session started, content held paused until the provider's resumeContent.
 * - [CONTENT] — content plays; progress, seeks and playing changes reach the provider.
 * - [ENDED_WAIT] — content ended with ads still due; waits for onAllAdsCompleted or the watchdog.
 * - [DONE] — completion reported.
 */
internal enum class SlotAdsState { NO_SESSION, CUE_WAIT, CONTENT, ENDED_WAIT, DONE }
