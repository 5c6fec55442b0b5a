package com.miteno.api.cast

/**
 * Implementers must handle availability; state and device callbacks default to no-op.
 */
interface CastSessionListener {
    fun onCastSessionAvailable()
    fun onCastSessionUnavailable()
    fun onCastStateChanged(state: CastState) {
        // no-op por defecto
    }

    fun onCastDeviceChanged(deviceName: String?) {
        // no-op por defecto
    }
}
