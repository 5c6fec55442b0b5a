package com.miteno.core.internal.playback

import com.miteno.api.OGMediaItem

internal class SaveDownloadRequestCoroutine internal constructor(
    private val controller: OfflineDownloadManager,
    private val mediaItem: OGMediaItem,
    private val licenseData: ByteArray,
    private val request: DownloadRecord,
) {
    public suspend operator fun invoke() {
        // The URL comes from the item, but the content id comes from the record.
        OfflineDownloadManager.renewLicenseKeys(
            controller, mediaItem.url,
            licenseData, mediaItem, request.contentId,
        )
    }
}
