package com.miteno.core.internal.playback

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.miteno.api.AnalyticsEvent
import com.miteno.api.PlaybackState

/**
 * Translates the active player's `Player.Listener` callbacks into playback listener and
 * [AnalyticsEvent] notifications, tracks the seek lifecycle, forwards content events to the
 * slot-ads controller, and routes playback-end to the next queue item.
 */
internal class PlayerEventListener(
    private val controller: MiteNoImpl,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        val state = when (playbackState) {

            Player.STATE_READY -> PlaybackState.READY

            Player.STATE_BUFFERING -> PlaybackState.BUFFERING

            Player.STATE_ENDED -> PlaybackState.ENDED

            else -> PlaybackState.IDLE
        }

        // Reaching READY marks the renewal state valid.
        if (playbackState == Player.STATE_READY) controller.drmRenewalState.valid = true

        controller.playbackListeners.forEach { it.onStateChanged(state) }

        // Completion is reported only when the slot-ads controller does not take over the content end.
        val ads = controller.slotAdsController

        // `!= true` also covers a null slot-ads controller, so completion is reported and the next
        // item starts.
        if (playbackState == Player.STATE_ENDED && (ads?.handleContentEnded() != true)) {

            controller.playbackListeners.forEach { it.onPlaybackCompleted() }

            controller.playNextItem()
        }

        // Content reached readiness after seeking — close the seek lifecycle.

        if (playbackState == Player.STATE_READY && controller.pendingSeekMs >= 0) {

            // A negative value means no seek is in flight. Clearing it stops later READY
            // transitions from reporting the same seek again.
            controller.pendingSeekMs = -1L

            // The reported position is never negative.
            val to = controller.activePlayer.currentPosition.coerceAtLeast(0L)

            controller.playbackListeners.forEach { it.onSeekCompleted(to) }
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only report seeks, not ad or other discontinuities.
        if (reason == Player.DISCONTINUITY_REASON_SEEK &&
            !controller.activePlayer.isPlayingAd
        ) {
            val to = newPosition.positionMs

            // Storing the target arms the seek-completed check in `onPlaybackStateChanged`. A seek
            // to 0 still arms it, because that check is `>= 0`.
            controller.pendingSeekMs = to

            controller.playbackListeners.forEach {
                it.onSeekStarted(oldPosition.positionMs, to)
            }

            // Relay the seek to the slot-ads provider while content is playing.
            if (controller.slotAdsController?.state == SlotAdsState.CONTENT) {

                controller.slotAdsController?.provider
                    ?.onContentSeek(oldPosition.positionMs, newPosition.positionMs)
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // `playWhenReady=false` after playback started and before ENDED is reported as a pause.

        if (!playWhenReady && controller.contentStarted &&
            controller.activePlayer.playbackState != Player.STATE_ENDED
        ) {
            controller.playbackListeners.forEach { it.onPause() }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // `pausedAtMs` is null while playing and holds the clock time at which playback last
        // stopped.
        controller.drmRenewalState.pausedAtMs = if (isPlaying) null else controller.drmRenewalState.clock()

        controller.playbackListeners.forEach { it.onIsPlayingChanged(isPlaying) }

        // Relay content playing-state changes to the slot-ads provider outside ad breaks.
        if (controller.slotAdsController?.state == SlotAdsState.CONTENT &&
            controller.slotAdsController?.inAdBreak != true
        ) {
            controller.slotAdsController?.provider
                ?.onContentPlaybackChanged(isPlaying)
        }

        if (isPlaying) {

            // The first `isPlaying=true` reports `onPlay`. Later ones report `onResume`, except
            // while an ad is playing.
            if (!controller.contentStarted) {

                controller.contentStarted = true

                controller.playbackListeners.forEach { it.onPlay() }
            } else if (!controller.activePlayer.isPlayingAd) {

                controller.playbackListeners.forEach { it.onResume() }
            }

            // (Re)start the periodic tasks while playing.

            controller.mainHandler.removeCallbacks(controller.liveEdgeTicker)

            // Removing before posting keeps a single pending copy of each task even when playing
            // toggles quickly.
            controller.mainHandler.post(controller.liveEdgeTicker)

            controller.mainHandler.removeCallbacks(controller.progressTicker)

            controller.mainHandler.post(controller.progressTicker)
        } else {
            controller.mainHandler.removeCallbacks(controller.liveEdgeTicker)

            controller.mainHandler.removeCallbacks(controller.progressTicker)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors the controller recovers from are not reported.
        if (controller.handlePlaybackError(error)) return

        // Log the message of the innermost cause, or its class name when it has none.
        var root: Throwable = error
        // The walk stops at a cause that is null or refers to itself. For example, an error caused
        // by an IOException caused by a timeout logs the timeout's message.
        while (root.cause != null && root.cause !== root) {
            root = root.cause!!
        }
        val message = root.message ?: root.javaClass.simpleName

        Log.w(TAG, "unrecovered playback error ${error.errorCodeName}: $message")

        // One mapped error goes to both the playback listeners and analytics.
        val e = ErrorMapper.toMiteNoError(error)

        controller.playbackListeners.forEach { it.onError(e) }

        controller.dispatchAnalyticsEvent(AnalyticsEvent.Error(e))
    }

    private companion object {

        const val TAG = "MiteNo"
    }

}
