/*
 * Bridges DownloadHelper's prepare callbacks to a suspended coroutine. It resumes normally on
 * success and rethrows the IOException into the coroutine on failure.
 */
package com.miteno.core.internal.playback

import androidx.media3.exoplayer.offline.DownloadHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class PrepareCallback(private val continuation: CancellableContinuation<Unit>) : DownloadHelper.Callback {
    override fun onPrepared(helper: DownloadHelper, tracksInfoAlreadyAvailable: Boolean) {
        // Skips resuming when the waiting coroutine is no longer active, for example after
        // cancellation.
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
