package com.miteno.api.downloads

import com.miteno.api.OGMediaItem

/**
 * Manager de descargas offline.
 *
 * ### Identidad de descarga
 * Una descarga es la URL del `OGMediaItem`.
 */
interface OGDownloadManager {

    /** Todas las descargas conocidas (cualquier estado). */
    fun getDownloads(): List<OGDownload>

    /** La descarga ante ese [url], o null si no existe. */
    fun getDownload(url: String): OGDownload?

    /**
     * Encola la descarga del [item].
     *
     * @param config Párametros para la descarga
     */
    fun add(item: OGMediaItem, config: OGDownloadConfig = OGDownloadConfig.DEFAULT)

    /** Pausa. El progreso parcial se conserva como PAUSED. */
    fun pause(url: String)

    /**
     * Reanuda la descarga de esa URL.
     *
     * @param url URL del video
     */
    fun resume(url: String)

    /** Cancela una descarga en progreso o elimina una completada. */
    fun removeDownload(url: String, item: OGMediaItem? = null)

    /** Pausa todas las descargas. */
    fun pauseAll()

    /** Resume todas las descargas. */
    fun resumeAll()

    /**
     * Renueva la licencia de una descarga existente.
     *
     * @return El [OfflineLicenseInfo] renovado.
     */
    suspend fun renewLicense(item: OGMediaItem): OfflineLicenseInfo?

    fun addListener(listener: OGDownloadListener)

    /**
     * Expects the same listener instance that was given to addListener.
     */
    fun removeListener(listener: OGDownloadListener)
}
