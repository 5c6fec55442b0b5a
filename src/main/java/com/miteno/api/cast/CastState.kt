package com.miteno.api.cast

/**
 * Reported through onCastStateChanged, which ignores it unless a listener overrides it.
 */
enum class CastState {
    /** No hay dispositivos Cast disponibles en la red. */
    NO_DEVICES,
    /** Hay dispositivos pero no estamos conectados a ninguno. */
    NOT_CONNECTED,
    /** Conectando a un dispositivo. */
    CONNECTING,
    /** Conectado a un dispositivo Cast. */
    CONNECTED
}
