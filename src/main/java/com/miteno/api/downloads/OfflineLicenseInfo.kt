package com.miteno.api.downloads

/**
 * Información de la licencia offline de una descarga.
 */
class OfflineLicenseInfo internal constructor(
    /**
     * Instante (epoch ms) en que la licencia offline deja de ser válida.
     * null si no se conoce.
     */
    val expiresAtMs: Long?,
) {
    /**
     * true si la licencia offline ya venció.
     */
    val isExpired: Boolean
        get() = expiresAtMs != null && expiresAtMs <= System.currentTimeMillis()

    /** Milisegundos restantes de vigencia offline (nunca negativos), null si no hay vencimiento. */
    val remainingMs: Long?
        get() = expiresAtMs?.let { (it - System.currentTimeMillis()).coerceAtLeast(0) }

    /**
     * isExpired is recomputed on each call, so the same object prints false, then true once
     * expiresAtMs passes; expiry equal to now already counts as expired.
     */
    override fun toString(): String =
        "OfflineLicenseInfo(expiresAtMs=$expiresAtMs, isExpired=$isExpired)"
}
