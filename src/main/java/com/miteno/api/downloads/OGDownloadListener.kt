package com.miteno.api.downloads

import com.miteno.api.MiteNoError

/**
 * Listener de eventos de descarga. Todos los métodos son opcionales.
 */
interface OGDownloadListener {
    /** Cambió el estado de una descarga. */
    fun onDownloadStateChanged(download: OGDownload) {}

    /** Progreso actualizado. */
    fun onDownloadProgress(download: OGDownload) {}

    /** La descarga terminó en [OGDownloadState.FAILED]. */
    fun onDownloadFailed(download: OGDownload, error: MiteNoError) {}
}
