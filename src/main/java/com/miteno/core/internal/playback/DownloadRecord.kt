package com.miteno.core.internal.playback

/**
 * Metadata of one download, keyed by its URL (the download request's id), as [MetaStore] keeps it.
 *
 * [licenseData] is the offline licence's key set id, [licenseExpiry] its epoch-ms expiry (null
 * when unknown or unlimited), and [pending] marks a download whose preparation failed: it is
 * listed as FAILED and retried by resume.
 */
internal data class DownloadRecord(
    val url: String,
    val title: String?,
    val posterUrl: String?,
    val thumbnailTrackUrl: String?,
    val licenseUrl: String?,
    val licenseData: ByteArray?,
    val licenseExpiry: Long?,
    val pending: Boolean,
)
