package com.miteno.api

/**
 * DRM configuration for a [OGMediaItem]. Constructed via [Builder], which
 * enforces the either-or rule around tokens (a named header, or the
 * licenseUrl's `{token}` placeholder).
 */
class DrmConfig private constructor(
    val licenseUrl: String,
    val headers: Map<String, String>,
    /** null means "use the token in the licenseUrl, not as a header." */
    val tokenHeaderName: String?,
    val tokenProvider: DrmTokenProvider?,
    val licenseRequestTransformer: ((ByteArray) -> ByteArray)?,
    val licenseResponseTransformer: ((ByteArray) -> ByteArray)?,
    /** The DRM scheme to target. */
    val scheme: DrmScheme,
    /** Whether multi-session key management is used (default true). */
    val multiSession: Boolean,
    /** Pause renewal threshold in milliseconds; always positive. */
    val pauseRenewalThresholdMs: Long
) {

    /**
     * Setters overwrite earlier values. Both token setters write the same tokenProvider, so the
     * last one called decides between header and URL token.
     */
    class Builder(private val licenseUrl: String) {
        private val headers = mutableMapOf<String, String>()
        private var tokenHeaderName: String? = null
        private var tokenProvider: DrmTokenProvider? = null
        private var licenseRequestTransformer: ((ByteArray) -> ByteArray)? = null
        private var licenseResponseTransformer: ((ByteArray) -> ByteArray)? = null
        private var scheme: DrmScheme = DrmScheme.WIDEVINE
        private var multiSession: Boolean = true
        private var pauseRenewalThresholdMs: Long = DEFAULT_PAUSE_RENEWAL_THRESHOLD_MS

        fun addHeader(name: String, value: String): Builder {
            // A repeated name replaces the earlier value.
            headers[name] = value
            return this
        }

        /**
         * Token goes into a named header on license requests.
         * Mutually exclusive with [setUrlTokenProvider].
         */
        fun setTokenProvider(headerName: String, provider: DrmTokenProvider): Builder {
            require(headerName.isNotBlank()) { "headerName must not be blank" }
            tokenHeaderName = headerName
            tokenProvider = provider
            return this
        }

        /**
         * Token is substituted into the licenseUrl's `{token}` placeholder.
         * Mutually exclusive with [setTokenProvider].
         */
        fun setUrlTokenProvider(provider: DrmTokenProvider): Builder {
            // Clearing the header name is what selects URL mode. It also drops a name left by an
            // earlier setTokenProvider call.
            tokenHeaderName = null
            tokenProvider = provider
            return this
        }

        /** Target DRM scheme. Default `WIDEVINE`. */
        fun setScheme(scheme: DrmScheme): Builder {
            this.scheme = scheme
            return this
        }

        /**
         * Transform applied to the license request bytes.
         * Mirrors [setLicenseResponseTransformer].
         */
        fun setLicenseRequestTransformer(transformer: (ByteArray) -> ByteArray): Builder {
            licenseRequestTransformer = transformer
            return this
        }

        /** Whether to use multi-session key management. Default true. */
        fun setMultiSession(multiSession: Boolean): Builder {
            this.multiSession = multiSession
            return this
        }

        /**
         * See [pauseRenewalThresholdMs]. Default 25 minutes. Must be positive.
         */
        fun setPauseRenewalThreshold(thresholdMs: Long): Builder {
            // Zero or negative throws IllegalArgumentException and keeps the previous value.
            require(thresholdMs > 0) { "pauseRenewalThreshold must be positive" }
            pauseRenewalThresholdMs = thresholdMs
            return this
        }

        /** Transform applied to the license response bytes. */
        fun setLicenseResponseTransformer(transformer: (ByteArray) -> ByteArray): Builder {
            licenseResponseTransformer = transformer
            return this
        }

        fun build(): DrmConfig {
            // The blank check runs here, not in the Builder constructor, so Builder("") only fails
            // at build.
            require(licenseUrl.isNotBlank()) { "licenseUrl must not be blank" }
            // Passes when there is no provider, in header mode, or when the URL contains the
            // literal "{token}". URL mode without that placeholder fails here, before any license
            // request.
            require(
                tokenProvider == null || tokenHeaderName != null || "{token}" in licenseUrl
            ) {
                "setUrlTokenProvider requires a {token} placeholder in the licenseUrl"
            }
            // toMap copies the headers, so later addHeader calls on this builder don't change an
            // already built config.
            return DrmConfig(
                licenseUrl = licenseUrl,
                headers = headers.toMap(),
                tokenHeaderName = tokenHeaderName,
                tokenProvider = tokenProvider,
                licenseRequestTransformer = licenseRequestTransformer,
                licenseResponseTransformer = licenseResponseTransformer,
                scheme = scheme,
                multiSession = multiSession,
                pauseRenewalThresholdMs = pauseRenewalThresholdMs
            )
        }
    }

    /**
     * 25 × 60_000 = 1_500_000 ms; the L suffix makes the product a Long.
     */
    companion object {
        /** Default [pauseRenewalThresholdMs]: 25 minutes. */
        const val DEFAULT_PAUSE_RENEWAL_THRESHOLD_MS = 25 * 60_000L
    }
}
