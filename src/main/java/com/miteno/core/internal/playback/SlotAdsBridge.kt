package com.miteno.core.internal.playback

import android.util.Log
import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.SlotAdsHost
import com.miteno.api.ads.SlotAdsProvider
import com.miteno.api.ads.SlotAdsProviderCallbacks

/**
 * State machine + lifecycle bridge for a [SlotAdsProvider] session.
 *
 * Owns the [SlotAdsState] state, completion settlement, the content-ended
 * watchdog, the provider lifecycle (`stopSession` on every [reset]) and
 * pause/resume content gating, and forwards the provider's ad callbacks.
 */
internal class SlotAdsBridge(
    /** Forwards ad events. */
    private val base: AdsCallbackForwarder,
    /** Sets content playWhenReady. */
    private val setContentPlayWhenReady: (Boolean) -> Unit,
    /** Reports a provider-reported ad position. */
    private val emitAdProgress: (adInfo: AdInfo, positionMs: Long, durationMs: Long) -> Unit,
    /** Reports a provider-reported skippable-state change. */
    private val emitSkippableChanged: (adInfo: AdInfo, skippable: Boolean, skipOffsetMs: Long) -> Unit,
    /** Reports playback completed. */
    private val emitPlaybackCompleted: () -> Unit,
    /**
     * Schedules [action] and returns a handle that cancels it.
     */
    private val scheduleEndedWatchdog: (action: () -> Unit) -> (() -> Unit),
) : SlotAdsHost, SlotAdsProviderCallbacks {

    private val logWarn: (String) -> Unit = { Log.w("MiteNoAds", it) }

    /** Current slot-ads state machine position (see [SlotAdsState]). */
    @JvmField var state: SlotAdsState = SlotAdsState.NO_SESSION

    /**
     * The active session's provider. Cleared to null on every [reset].
     */
    @JvmField var provider: SlotAdsProvider? = null

    /**
     * playWhenReady applied when [resumeContent] leaves [SlotAdsState.CUE_WAIT].
     */
    var playWhenReady: Boolean = true

    /** Cancels the content-ended watchdog; set when entering [SlotAdsState.ENDED_WAIT]. */
    var pendingCompletion: (() -> Unit)? = null

    /** Set on ad-break start, cleared on break end. */
    @JvmField var inAdBreak: Boolean = false

    /** Provider-reported cue points (ms), sorted. */
    var cuePositionsMs: List<Long> = emptyList()

    /** Whether the cue set includes a post-roll. */
    var postRollCue: Boolean = false

    /**
     * Clears all bridge state, cancels a pending content-ended watchdog and
     * stops the active [provider]'s session.
     */
    fun reset() {
        // The provider is cleared and state set to NO_SESSION before stopSession. Any callback
        // made during or after stopSession is then dropped by the NO_SESSION guards.
        val activeProvider = provider
        provider = null
        state = SlotAdsState.NO_SESSION
        inAdBreak = false
        cuePositionsMs = emptyList()
        postRollCue = false
        // Cancel a pending watchdog before stopping the session.
        pendingCompletion?.invoke()
        pendingCompletion = null
        activeProvider?.stopSession()
    }

    /**
     * Handles content ended. Returns true if this bridge absorbs the event,
     * false if the caller should complete playback itself.
     *
     * - CONTENT — notifies the provider. With a post-roll cue or a running ad
     *   break, waits in ENDED_WAIT for [onAllAdsCompleted] under a watchdog and
     *   returns true; otherwise moves to DONE and returns false.
     * - ENDED_WAIT — duplicate ended; returns true.
     * - Any other state — returns false.
     */
    fun handleContentEnded(): Boolean {
        when (state) {
            SlotAdsState.CONTENT -> {
                // State is still CONTENT during this call. An onAllAdsCompleted made from inside
                // onContentEnded is therefore ignored, and completion is left to a later report or
                // the watchdog.
                provider?.onContentEnded()
                if (!postRollCue && !inAdBreak) {
                    state = SlotAdsState.DONE
                    return false
                }
                state = SlotAdsState.ENDED_WAIT
                // The cancel handle is kept so that onAllAdsCompleted or reset can stop the
                // watchdog.
                pendingCompletion = scheduleEndedWatchdog { completeIfEndedWaiting(this) }
                return true
            }
            SlotAdsState.ENDED_WAIT -> return true
            else -> return false
        }
    }

    // ----- SlotAdsHost (provider → engine) -----

    /** Pauses content while a session is active. */
    override fun pauseContent() {
        // With no session, pause and resume requests are ignored.
        if (state == SlotAdsState.NO_SESSION) return
        setContentPlayWhenReady(false)
    }

    override fun resumeContent() {
        when (state) {
            // After content has ended, resume requests never restart content.
            SlotAdsState.NO_SESSION, SlotAdsState.ENDED_WAIT, SlotAdsState.DONE -> Unit
            SlotAdsState.CUE_WAIT -> {
                // Leave the cue wait and apply the remembered playWhenReady.
                state = SlotAdsState.CONTENT
                setContentPlayWhenReady(playWhenReady)
            }
            // In CONTENT, resume always forces playWhenReady to true. The playWhenReady field is
            // applied only when leaving CUE_WAIT.
            SlotAdsState.CONTENT -> setContentPlayWhenReady(true)
        }
    }

    // ----- SlotAdsProviderCallbacks (provider → engine) -----

    override fun onAdBreakStarted(breakType: AdBreakType, totalAds: Int) {
        // Every provider callback is dropped in NO_SESSION, so late calls after reset never reach
        // the forwarder or the emitters.
        if (state == SlotAdsState.NO_SESSION) return
        inAdBreak = true
        base.onAdBreakStarted(breakType, totalAds)
    }

    override fun onAdStarted(ad: AdInfo) {
        if (state == SlotAdsState.NO_SESSION) return
        base.onAdStarted(ad)
    }

    override fun onAdSkipped(ad: AdInfo) {
        if (state == SlotAdsState.NO_SESSION) return
        base.onAdSkipped(ad)
    }

    override fun onAdCompleted(ad: AdInfo) {
        if (state == SlotAdsState.NO_SESSION) return
        base.onAdCompleted(ad)
    }

    override fun onAdBreakCompleted(breakType: AdBreakType) {
        if (state == SlotAdsState.NO_SESSION) return
        inAdBreak = false
        base.onAdBreakCompleted(breakType)
    }

    override fun onAdPaused(ad: AdInfo) {
        if (state == SlotAdsState.NO_SESSION) return
        base.onAdPaused(ad)
    }

    override fun onAdResumed(ad: AdInfo) {
        if (state == SlotAdsState.NO_SESSION) return
        base.onAdResumed(ad)
    }

    override fun onAdError(error: OGAdError) {
        if (state == SlotAdsState.NO_SESSION) return
        base.onAdError(error)
    }

    override fun onAdCuePointsChanged(cuePositionsMs: List<Long>, hasPostRoll: Boolean) {
        if (state == SlotAdsState.NO_SESSION) return
        // sorted() returns a new list, so cuePositionsMs stays ascending regardless of the order
        // the provider passes.
        this.cuePositionsMs = cuePositionsMs.sorted()
        postRollCue = hasPostRoll
    }

    override fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long) {
        if (state == SlotAdsState.NO_SESSION) return
        emitAdProgress(ad, positionMs, durationMs)
    }

    override fun onAdSkippableStateChanged(ad: AdInfo, skippable: Boolean, skipOffsetMs: Long) {
        if (state == SlotAdsState.NO_SESSION) return
        emitSkippableChanged(ad, skippable, skipOffsetMs)
    }

    /**
     * Provider says all ads are done. From [SlotAdsState.ENDED_WAIT] this cancels
     * the watchdog and completes playback; in any other state it is ignored.
     */
    override fun onAllAdsCompleted() {
        // A report that arrives in CONTENT is dropped. An end with a post-roll cue then waits for
        // a new report or the watchdog.
        if (state != SlotAdsState.ENDED_WAIT) return
        // The watchdog is cancelled before state changes. Together with the guard in
        // completeIfEndedWaiting, this emits completion once per ENDED_WAIT.
        pendingCompletion?.invoke()
        pendingCompletion = null
        state = SlotAdsState.DONE
        emitPlaybackCompleted()
    }

    companion object {
        /**
         * Watchdog body: completes playback when the provider has not reported
         * [onAllAdsCompleted] while still in [SlotAdsState.ENDED_WAIT].
         */
        @JvmStatic
        fun completeIfEndedWaiting(bridge: SlotAdsBridge) {
            // The watchdog does nothing if onAllAdsCompleted or reset has already left ENDED_WAIT.
            if (bridge.state != SlotAdsState.ENDED_WAIT) return
            bridge.logWarn(
                "SlotAdsProvider did not report onAllAdsCompleted after " +
                    "onContentEnded — completing playback anyway " +
                    "(provider contract violation)",
            )
            bridge.state = SlotAdsState.DONE
            bridge.emitPlaybackCompleted()
        }
    }
}
