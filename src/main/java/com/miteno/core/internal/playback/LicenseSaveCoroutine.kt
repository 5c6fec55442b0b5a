package com.miteno.core.internal.playback

import com.miteno.api.OGMediaItem

/**
 * Passes every field unchanged to renewLicenseKeys; the content id travels separately from the
 * item.
 */
internal class LicenseSaveCoroutine internal constructor(
    private val controller: OfflineDownloadManager,
    private val url: String,
    private val licenseData: ByteArray,
    private val mediaItem: OGMediaItem,
    private val contentId: String,
) {
    public suspend operator fun invoke() {
        OfflineDownloadManager.renewLicenseKeys(
            controller, url, licenseData, mediaItem,
            contentId,
        )
    }
}
