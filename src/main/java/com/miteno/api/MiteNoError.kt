package com.miteno.api

/**
 * Kategorizovaný player error, předávaný do [PlaybackListener.onError].
 *
 * Každý variant nese:
 * - číselný [code],
 * - lidsky čitelný [codeName],
 * - [message] popisující co se stalo,
 * - [retryable] hinting zda retry má šanci na úspěch,
 * - optional [cause] pro diagnostiku.
 *
 * Sealed class — `when` musí být exhaustivní přes všechny variants.
 * Vidět [Codes] pro číselné kódy.
 */
public sealed class MiteNoError(
    /** Číselný kód. */
    public val code: Int,
    /** Uppercase string identifikátor variantu, např. "UNKNOWN". */
    public val codeName: String,
    /** Lidsky čitelný popis problému. */
    public val message: String,
    /** `true` pokud retry může uspět. */
    public val retryable: Boolean,
    /** Raw error code z Media3. */
    public val media3ErrorCode: Int,
    public val cause: Throwable?,
) {
    /**
     * Produces "MiteNoError <code> <codeName> (retryable=<bool>[, http=<status>],
     * media3=<code>)[: <message>]". For example, a Network error built with 2002,
     * "NETWORK_HTTP_STATUS", retryable false, status 404, Media3 code 0 and message "Not found"
     * prints "MiteNoError 2002 NETWORK_HTTP_STATUS (retryable=false, http=404, media3=0): Not
     * found".
     */
    override fun toString(): String = buildString {
        append("MiteNoError ")
        append(code)
        append(' ')
        append(codeName)
        append(" (retryable=")
        append(retryable)
        // Only Network and Drm carry an HTTP status. For any other variant, or when the status is
        // null, the http part is left out.
        val http = (this@MiteNoError as? Network)?.httpStatusCode
            ?: (this@MiteNoError as? Drm)?.httpStatusCode
        if (http != null) {
            append(", http=").append(http)
        }
        append(", media3=").append(media3ErrorCode)
        append(')')
        // A blank message adds nothing, not even the colon.
        if (message.isNotBlank()) append(": ").append(message)
    }

    /** Konstanty číselných kódů. */
    public object Codes {
        // Network
        public const val NETWORK_CONNECTION_FAILED: Int = 2000
        /**
         * Codes are grouped by category: 2xxx network, 3xxx source, 4xxx DRM, 5xxx renderer, 6xxx
         * live, 71xx download and 9000 unknown. The variant classes take the code as a plain Int
         * and do not check it against these ranges.
         */
        public const val NETWORK_TIMEOUT: Int = 2001
        public const val NETWORK_HTTP_STATUS: Int = 2002

        // Source
        public const val SOURCE_MALFORMED: Int = 3000
        public const val SOURCE_UNSUPPORTED: Int = 3001
        public const val SOURCE_NOT_FOUND: Int = 3002

        // DRM
        public const val DRM_LICENSE_FAILED: Int = 4000
        public const val DRM_LICENSE_HTTP_STATUS: Int = 4001
        public const val DRM_TOKEN_FETCH_FAILED: Int = 4002
        public const val DRM_PROVISIONING_FAILED: Int = 4003
        public const val DRM_SESSION_EXPIRED: Int = 4004
        public const val DRM_UNSUPPORTED: Int = 4005
        /** Offline license vypršel nebo selhal při přehrávání uložené item. */
        public const val DRM_OFFLINE_LICENSE_EXPIRED: Int = 4006

        // Renderer
        public const val DECODER_INIT_FAILED: Int = 5000
        public const val DECODING_FAILED: Int = 5001
        public const val AUDIO_OUTPUT_FAILED: Int = 5002

        // Live
        public const val BEHIND_LIVE_WINDOW: Int = 6000

        // Download
        public const val DOWNLOAD_FAILED: Int = 7100
        public const val DOWNLOAD_STORAGE_FULL: Int = 7101
        /** Offline DRM license akvizice selhala. */
        public const val DOWNLOAD_LICENSE_FETCH_FAILED: Int = 7102

        // Unknown
        public const val UNKNOWN: Int = 9000

        public const val NETWORK_HTTP_STATUS_BASE: Int = 2000

        public const val DRM_LICENSE_HTTP_STATUS_BASE: Int = 4000
    }

    /**
     * httpStatusCode may be null, in which case toString omits the http part.
     */
    public class Network(
        errorCode: Int,
        errorCodeName: String,
        message: String,
        isTransient: Boolean,
        media3ErrorCode: Int,
        throwable: Throwable?,
        public val httpStatusCode: Int?,
    ) : MiteNoError(errorCode, errorCodeName, message, isTransient, media3ErrorCode, throwable)

    /**
     * Always non-retryable, whatever code is passed in.
     */
    public class Source(
        errorCode: Int,
        errorCodeName: String,
        message: String,
        media3ErrorCode: Int,
        throwable: Throwable?,
    ) : MiteNoError(errorCode, errorCodeName, message, retryable = false, media3ErrorCode, throwable)

    /**
     * Drm has its own httpStatusCode, separate from Network's, so toString checks both types.
     */
    public class Drm(
        errorCode: Int,
        errorCodeName: String,
        message: String,
        isTransient: Boolean,
        media3ErrorCode: Int,
        throwable: Throwable?,
        /** HTTP status code z DRM license serveru, pokud je k dispozici. */
        public val httpStatusCode: Int?,
    ) : MiteNoError(errorCode, errorCodeName, message, isTransient, media3ErrorCode, throwable)

    /**
     * Always non-retryable, whatever code is passed in.
     */
    public class Renderer(
        errorCode: Int,
        errorCodeName: String,
        message: String,
        media3ErrorCode: Int,
        throwable: Throwable?,
    ) : MiteNoError(errorCode, errorCodeName, message, retryable = false, media3ErrorCode, throwable)

    /**
     * Always retryable. BEHIND_LIVE_WINDOW is the only Live code in Codes.
     */
    public class Live(
        errorCode: Int,
        errorCodeName: String,
        message: String,
        media3ErrorCode: Int,
        throwable: Throwable?,
    ) : MiteNoError(errorCode, errorCodeName, message, retryable = true, media3ErrorCode, throwable)

    /**
     * There is no Media3 code here: media3ErrorCode is fixed at 0, so toString always shows
     * media3=0.
     */
    public class Download(
        code: Int,
        codeName: String,
        message: String,
        retryable: Boolean,
        cause: Throwable?,
    ) : MiteNoError(code, codeName, message, retryable, media3ErrorCode = 0, cause)

    /**
     * The code and codeName are fixed to 9000 and "UNKNOWN". Only the message, Media3 code and
     * cause vary.
     */
    public class Unknown(
        message: String,
        media3ErrorCode: Int,
        throwable: Throwable?,
    ) : MiteNoError(Codes.UNKNOWN, "UNKNOWN", message, retryable = false, media3ErrorCode, throwable)
}
