package com.miteno.api.cast

import android.content.Context
import com.miteno.api.InternalMiteNoApi

/**
 * Conector de Cast.
 */
interface CastConnector {

    /**
     * Returned as Any?, so this interface names no player class; callers must cast the result.
     */
    @InternalMiteNoApi
    fun createCastPlayer(listener: CastSessionListener): Any?

    /**
     * Muestra el dialog de selección de dispositivo cast.
     * No-op por defecto si el conector no lo soporta.
     */
    fun showCastDialog(context: Context) {
        // no-op por defecto
    }

    /** Libera recursos asociados al conector. */
    fun release()
}
