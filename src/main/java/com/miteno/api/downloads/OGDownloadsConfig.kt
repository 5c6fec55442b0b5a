/*
 * Holds the global download settings, built through a Builder whose setters check their input and
 * return the same Builder so calls can be chained; DEFAULT is what a Builder gives when no setter
 * is called.
 */
package com.miteno.api.downloads

/**
 * Configuración global del módulo de descargas. Ninguno de estos campos
 * es obligatorio.
 */
class OGDownloadsConfig private constructor(
    val notificationSmallIconRes: Int,
    val notificationChannelName: String,
    val maxParallelDownloads: Int,
    val requireUnmeteredNetwork: Boolean,
) {
    class Builder {
        private var notificationSmallIconRes: Int = 0
        private var notificationChannelName: String = "Downloads"
        private var maxParallelDownloads: Int = 3
        private var requireUnmeteredNetwork: Boolean = false

        /**
         * Resource del ícono pequeño de la notificación de descarga.
         */
        fun setNotificationSmallIcon(iconRes: Int): Builder {
            notificationSmallIconRes = iconRes
            return this
        }

        fun setNotificationChannelName(name: String): Builder {
            // A blank name such as "  " throws IllegalArgumentException and keeps the previous
            // name.
            require(name.isNotBlank()) { "channel name must not be blank" }
            notificationChannelName = name
            return this
        }

        fun setMaxParallelDownloads(max: Int): Builder {
            // The range is inclusive: 1 and 10 pass, while 0 or 11 throw before the field changes.
            require(max in 1..10) { "maxParallelDownloads must be in 1..10" }
            maxParallelDownloads = max
            return this
        }

        fun setRequireUnmeteredNetwork(require: Boolean): Builder {
            requireUnmeteredNetwork = require
            return this
        }

        /**
         * Reads the current fields, so later setter calls do not change configs already built.
         */
        fun build(): OGDownloadsConfig = OGDownloadsConfig(
            notificationSmallIconRes,
            notificationChannelName,
            maxParallelDownloads,
            requireUnmeteredNetwork,
        )
    }

    companion object {
        /**
         * Carries the Builder defaults: channel "Downloads", 3 parallel downloads, unmetered
         * network not required.
         */
        val DEFAULT: OGDownloadsConfig = Builder().build()
    }
}
