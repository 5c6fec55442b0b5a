package com.miteno.core.internal.playback

import androidx.media3.common.C
import com.miteno.internal.live.LiveProgress

/**
 * 1-second ticker. While the active player reports a live current item, it recomputes whether
 * playback is at the live edge and notifies the playback listeners only when that state changes.
 */
internal class LiveEdgeTicker(
    private val controller: MiteNoImpl,
) : Runnable {

    /**
     * The reschedule below runs on every tick, live or not, so the ticker keeps running until its
     * callback is removed from `mainHandler`.
     */
    override fun run() {
        if (controller.activePlayer.isCurrentMediaItemLive) {
            // An unknown duration (`C.TIME_UNSET`) counts as being at the live edge.

            val atEdge = if (controller.activePlayer.isCurrentMediaItemLive) {
                val dur = controller.activePlayer.duration.takeIf { it != C.TIME_UNSET }

                dur?.let {

                    LiveProgress.atLiveEdge(
                        isLive = true,
                        durationMs = it,
                        positionMs = controller.activePlayer.currentPosition,
                        thresholdMs = 10_000L,
                    )
                } ?: true
            } else false

            // Listeners are notified only when the edge state flips, not on every one-second tick.
            if (atEdge != controller.lastAtLiveEdge) {

                controller.lastAtLiveEdge = atEdge

                controller.playbackListeners.forEach { it.onLiveEdgeChanged(atEdge) }
            }
        }

        // Reschedules itself on the main handler every second.
        controller.mainHandler.postDelayed(this, 1_000L)
    }

}
