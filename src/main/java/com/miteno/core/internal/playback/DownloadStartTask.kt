package com.miteno.core.internal.playback

import com.miteno.api.OGMediaItem
import com.miteno.api.downloads.OGDownloadConfig

/**
 * Prepares and starts the download of one media item with the given config.
 */
internal class DownloadStartTask(
  private val downloadController: OfflineDownloadManager,
  private val mediaItem: OGMediaItem,
  private val config: OGDownloadConfig
) {
  /**
   * Completes once prepareDownload returns; its exceptions reach the caller unchanged.
   */
  suspend operator fun invoke() {
    downloadController.prepareDownload(mediaItem, config)
  }
}
