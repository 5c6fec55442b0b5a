package com.miteno.api.downloads

/**
 * Configuración por descarga. Todos los campos tienen un default ([DEFAULT]).
 */
class OGDownloadConfig private constructor(
    /** Altura máxima de video (720 = descarga máximo 720p). null = sin límite. */
    val maxVideoHeight: Int?,
    /** Idiomas de audio a incluir (tag BCP-47). */
    val audioLanguages: List<String>,
    /** Idiomas de subtítulo a incluir (tag BCP-47). */
    val subtitleLanguages: List<String>,
) {
    class Builder {
        private var maxVideoHeight: Int? = null
        private var audioLanguages: List<String> = emptyList()
        private var subtitleLanguages: List<String> = emptyList()

        fun setMaxVideoHeight(height: Int?): Builder {
            // Null removes the limit; zero or a negative height throws IllegalArgumentException.
            require(height == null || height > 0) { "maxVideoHeight must be positive" }
            maxVideoHeight = height
            return this
        }

        fun setAudioLanguages(languages: List<String>): Builder {
            // Copied with toList, so later changes to the caller's list do not alter this builder
            // or configs it built.
            audioLanguages = languages.toList()
            return this
        }

        fun setSubtitleLanguages(languages: List<String>): Builder {
            // Copied for the same reason as audio languages.
            subtitleLanguages = languages.toList()
            return this
        }

        fun build(): OGDownloadConfig =
            OGDownloadConfig(maxVideoHeight, audioLanguages, subtitleLanguages)
    }

    /**
     * Shared instance built from an untouched Builder.
     */
    companion object {
        /** Configuración por defecto: sin límite de altura ni idiomas indicados. */
        val DEFAULT: OGDownloadConfig = Builder().build()
    }
}
