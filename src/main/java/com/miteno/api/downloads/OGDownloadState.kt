package com.miteno.api.downloads

/**
 * Estados de una descarga, expuestos como enum de la API pública.
 */
enum class OGDownloadState {
    /** Aceptada, esperando que arranque. */
    QUEUED,
    /** Descargando bytes. */
    DOWNLOADING,
    /** Pausada. El progreso se conserva y se retoma con resume(). */
    PAUSED,
    /** Completa y reproducible offline. */
    COMPLETED,
    /** La descarga falló. Ver [OGDownloadListener.onDownloadFailed]. */
    FAILED,
    /** La descarga se está eliminando. */
    REMOVING,
}
