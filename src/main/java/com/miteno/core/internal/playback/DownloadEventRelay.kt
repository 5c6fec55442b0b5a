package com.miteno.core.internal.playback

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import com.miteno.api.MiteNoError
import com.miteno.api.downloads.OGDownloadState

/**
 * Forwards Media3 DownloadManager events to the registered download listeners.
 *
 * On removal the item's stored metadata entry is dropped first, then listeners are
 * notified with the removing state.
 */
internal class DownloadEventRelay(
  private val downloadController: OfflineDownloadManager
) : DownloadManager.Listener {

  /** The state each download was last announced in, keyed by request id. */
  private val announcedStates = HashMap<String, OGDownloadState>()

  override fun onDownloadChanged(
    manager: DownloadManager,
    download: Download,
    finalException: Exception?
  ) {
    // One object per event, so every listener receives the same snapshot.
    val ogDownload = downloadController.toDownload(download, null)
    // Media3 also reports updates that keep the state (such as a learned content length), which
    // are no state change; the removal is announced once, by onDownloadRemoved.
    if (download.state == Download.STATE_REMOVING ||
      announcedStates.put(download.request.id, ogDownload.state) == ogDownload.state
    ) {
      downloadController.updateSyncJob()
      return
    }
    for (listener in downloadController.listeners) {
      listener.onDownloadStateChanged(ogDownload)
    }
    // Failure callbacks run after all state-change callbacks; a missing exception message falls
    // back to fixed text.
    if (download.state == Download.STATE_FAILED) {
      for (listener in downloadController.listeners) {
        listener.onDownloadFailed(
          ogDownload,
          MiteNoError.Download(
            MiteNoError.Codes.DOWNLOAD_FAILED,
            "DOWNLOAD_FAILED",
            finalException?.message ?: "download failed",
            true,
            finalException
          )
        )
      }
    }
    // Runs on every change, failed or not, after all listeners.
    downloadController.updateSyncJob()
  }

  override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
    val metadataStore = downloadController.infra.metaStore
    val id = download.request.id
    announcedStates.remove(id)
    // Locks the store itself so the removal and the save happen as one step.
    synchronized(metadataStore) {
      // Only persist when an entry was actually removed.
      if (metadataStore.entries.value.remove(id) != null) {
        metadataStore.save()
      }
    }
    for (listener in downloadController.listeners) {
      listener.onDownloadStateChanged(
        downloadController.toDownload(download, OGDownloadState.REMOVING)
      )
    }
  }
}
