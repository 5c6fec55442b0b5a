package com.miteno.api.downloads

import com.miteno.api.OGMediaItem
import com.miteno.api.StreamType

/**
 * Estado de una descarga. Inmutable.
 *
 * Identidad = [url]. Una descarga por URL.
 */
class OGDownload internal constructor(
    val url: String,
    val title: String?,
    val posterUrl: String?,
    val state: OGDownloadState,
    /** Progreso en porcentaje. */
    val progressPercent: Float,
    val bytesDownloaded: Long,
    /** Información de la licencia de reproducción offline (null si no hay). */
    val license: OfflineLicenseInfo?,
    /** URL de la pista de thumbnails. */
    val thumbnailTrackUrl: String?,
) {
    /**
     * Convierte la descarga en un [OGMediaItem] listo para pasar al player.
     * El [license] NO viaja dentro del OGMediaItem.
     */
    fun toMediaItem(): OGMediaItem = OGMediaItem.Builder(url)
        .setStreamType(StreamType.VOD) // una descarga es siempre VOD
        .setTitle(title)
        .setPosterUrl(posterUrl)
        .setThumbnailTrack(thumbnailTrackUrl)
        .build()

    /**
     * Leaves out title, poster, byte count and thumbnail track. Progress prints with a percent
     * sign, for example 42.5%, and license prints its expiry through OfflineLicenseInfo.toString,
     * or null.
     */
    override fun toString(): String =
        "OGDownload(url=$url, state=$state, progress=$progressPercent%, license=$license)"
}
