package com.miteno.core.internal.playback

import androidx.media3.common.Format
import com.miteno.api.OGMediaItem

/**
 * Acquires the offline licence for one format of a media item.
 */
internal class FormatDownloadTask(
  private val downloadController: OfflineDownloadManager,
  private val mediaItem: OGMediaItem,
  private val format: Format
) {
  /**
   * Exceptions from acquireLicense are not caught and reach the caller.
   */
  suspend operator fun invoke() = downloadController.acquireLicense(mediaItem, format)
}
