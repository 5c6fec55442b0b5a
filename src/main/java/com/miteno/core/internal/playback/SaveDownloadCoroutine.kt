/*
 * Suspend-callable wrapper that asks the controller to acquire a license for a media item with the
 * given DRM format.
 */
package com.miteno.core.internal.playback

import androidx.media3.common.Format
import com.miteno.api.OGMediaItem

internal class SaveDownloadCoroutine internal constructor(
    private val controller: OfflineDownloadManager,
    private val mediaItem: OGMediaItem,
    private val format: Format,
) {
    public suspend operator fun invoke(): Any? = controller.acquireLicense(mediaItem, format)
}
