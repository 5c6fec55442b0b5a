/*
 * Suspend-callable wrapper that unpacks a media item and its download config. It hands both to the
 * controller's prepareDownload and does nothing else.
 */
package com.miteno.core.internal.playback

import com.miteno.api.OGMediaItem
import com.miteno.api.downloads.OGDownloadConfig

internal class DownloadConfigCoroutine internal constructor(
    private val controller: OfflineDownloadManager,
    private val itemAndConfig: Pair<OGMediaItem, OGDownloadConfig>,
) {
    public suspend operator fun invoke() {
        val item: OGMediaItem = itemAndConfig.component1()
        val cfg: OGDownloadConfig = itemAndConfig.component2()
        controller.prepareDownload(item, cfg)
    }
}
