package com.miteno.core.internal.playback

import android.util.Log
import com.miteno.api.cast.CastSessionListener
import com.miteno.api.cast.CastState
import kotlin.math.max

/**
 * Forwards Cast session callbacks into [MiteNoImpl]: playback moves to the Cast player when a
 * session becomes available and back to the local player when it ends.
 */
internal class CastSessionBridge(
    private val controller: MiteNoImpl,
) : CastSessionListener {

    override fun onCastSessionAvailable() {
        Log.d(TAG, "session available → switchToCast")

        controller.switchToCastPlayer()
    }

    override fun onCastSessionUnavailable() {
        // Cast ends → resume on the LOCAL player at the later of the cast position and the bookmark.

        Log.d(TAG, "session unavailable → switchToLocal")

        val cast = controller.castPlayer ?: return

        // Only re-route when Cast actually owned playback.

        if (controller.activePlayer !== cast) return

        // Resume at the later of the Cast position and the bookmark, so switching back never jumps
        // backwards; e.g. Cast at 42_000 ms and bookmark at 45_000 ms resumes at 45_000 ms.
        val pos = max(cast.currentPosition, controller.bookmarkMs)

        // The bookmark is used once here and reset, so a later switch back does not reuse it.
        controller.bookmarkMs = 0L

        // The shared listener is detached before `stop()`, so the Cast player's stop callbacks do
        // not reach it.
        cast.removeListener(controller.playerListener)

        cast.stop()

        controller.localPlayer.addListener(controller.playerListener)

        controller.activePlayer = controller.localPlayer

        // With no current item, the local player becomes active but nothing is loaded or started.
        controller.currentItem?.let { item ->

            controller.localPlayer.setMediaItem(controller.buildMediaItem(item), pos)

            controller.localPlayer.playWhenReady = true

            controller.localPlayer.prepare()
        }
    }

    override fun onCastStateChanged(state: CastState) {
        // Listeners hear only real changes; a repeated identical state is dropped.
        if (state != controller.castState) {

            controller.castState = state

            controller.playbackListeners.forEach { it.onCastStateChanged(state) }
        }
    }

    override fun onCastDeviceChanged(deviceName: String?) {
        controller.castDeviceName = deviceName
    }

    private companion object {

        const val TAG = "MiteNoCast"
    }

}
