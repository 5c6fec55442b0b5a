/*
 * Polls the download manager about once a second while the scope is active. Each pass reports
 * progress for every downloading entry to all controller listeners, and polling stops when none is
 * downloading.
 */
package com.miteno.core.internal.playback

import androidx.media3.exoplayer.offline.Download
import com.miteno.api.downloads.OGDownload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class DownloadProgressPollCoroutine(private val controller: OfflineDownloadManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            val active: MutableList<Download> = ArrayList<Download>()
            val currentDownloads = controller.infra.downloadManager.currentDownloads
            val iterator: Iterator<Download> = currentDownloads.iterator()
            while (iterator.hasNext()) {
                val element = iterator.next()
                if (element.state == Download.STATE_DOWNLOADING) {
                    active.add(element)
                }
            }
            // Exits as soon as a pass finds nothing in STATE_DOWNLOADING, so queued or paused
            // downloads alone do not keep polling alive.
            if (active.isEmpty()) {
                break
            }
            for (d in active) {
                val rec: OGDownload = controller.toDownload(d, null)
                for (l in controller.listeners) {
                    l.onDownloadProgress(rec)
                }
            }
            delay(1000L)
        }
        // Reached only after a normal loop exit; a cancellation thrown from delay skips this line
        // and leaves syncJob set.
        controller.syncJob = null
    }
}
