/*
 * Turns a Media3 PlaybackException into one of the MiteNoError variants. It first sorts the
 * integer error code into range buckets, then looks along the exception's cause chain for specific
 * exception types that refine the result. Two separate predicates also walk the cause chain to
 * judge whether a codec or decoder failure looks restartable. Every method works only on its
 * argument, and the range and set fields are read-only vals.
 */
package com.miteno.core.internal.playback

import android.media.MediaCodec.CodecException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.hls.SampleQueueMappingException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import com.miteno.api.MiteNoError

/**
 * Maps Media3 playback errors to MiteNoError. It holds no state, so its calls are independent of
 * one another.
 */
internal object ErrorMapper {

    /**
     * Returns the next exception in the chain or null if [e] is the root.
     */
    fun nextCause(e: Throwable): Throwable? = e.cause

    // Range buckets from ExoPlayer PlaybackException error codes
    val networkCodes = 2000..2999
    /**
     * Ranges are inclusive. They are matched in the order the when branches appear in
     * toMiteNoError, and a code outside every range reaches only the explicit branches below
     * them.
     */
    val sourceCodes  = 3000..3999
    /**
     * The gate for isRecoverableDecoderError and the fourth range tried in toMiteNoError.
     */
    val rendererCodes = 4000..4999
    /**
     * Every code here becomes AUDIO_OUTPUT_FAILED with no further inspection of the chain.
     */
    val audioCodes   = 5000..5999
    /**
     * This is the first range tested in toMiteNoError, so DRM mapping wins before any other bucket
     * is considered.
     */
    val drmCodes     = 6000..6999

    // DRM error codes
    val drmErrorCodes = setOf(
        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
        PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
        PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
        PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
    )

    // Codec error code range
    val codecErrorCodes: IntRange = -2099..-2000

    // Matches IllegalStateException messages from a released or uninitialized codec
    val stateErrorPattern = Regex("(released|uninitialized) state", RegexOption.IGNORE_CASE)

    /**
     * Looks at the first [CodecException] in the cause chain of [e] and returns true when it is
     * recoverable or transient, carries error code -32, or reports "ffffffe0" / "neg_32" in its
     * diagnostic info or "0xffffffe0" / "DEAD_OBJECT" in its message. Returns false otherwise,
     * and when the chain holds no [CodecException].
     */
    fun isRestartableCodecError(e: PlaybackException): Boolean {
        // Starts at the direct cause, because the PlaybackException at the top is never itself a
        // CodecException.
        var cause: Throwable? = e.cause
        while (cause != null) {
            // Only the first CodecException found is judged; it returns at once, so deeper ones
            // are never looked at.
            if (cause is CodecException) {
                val msg = cause.message
                // The -32 check and the two hex-text checks cover one value in integer form and in
                // printed form, since -32 as a 32-bit two's-complement integer is 0xffffffe0.
                return cause.isRecoverable || cause.isTransient ||
                    cause.errorCode == -32 ||
                    cause.diagnosticInfo.contains("ffffffe0", ignoreCase = true) ||
                    cause.diagnosticInfo.contains("neg_32", ignoreCase = true) ||
                    (msg != null && msg.contains("0xffffffe0", ignoreCase = true)) ||
                    (msg != null && msg.contains("DEAD_OBJECT", ignoreCase = true))
            }
            // Moves one level down the chain; the walk ends when a cause is null.
            cause = cause.cause
        }
        // Reached when the chain holds no CodecException at all.
        return false
    }

    /**
     * Returns true when [e] is a renderer-range error whose cause chain contains:
     *
     * - a [MediaCodecDecoderException] or [CodecException] with an error code in [codecErrorCodes], or
     * - an [IllegalStateException] whose message reports a released/uninitialized state, or
     *   (when it is not a [CodecException]) whose top stack frame is in `android.media.MediaCodec`.
     */
    fun isRecoverableDecoderError(e: PlaybackException): Boolean {
        // Codes outside 4000..4999 (for example 5001, audio) return false without the chain being
        // inspected.
        if (e.errorCode !in rendererCodes) return false
        var cause: Throwable? = e.cause
        while (cause != null) {
            // The range is inclusive, so -2000 and -2099 match while -1999 does not.
            if (cause is MediaCodecDecoderException && cause.errorCode in codecErrorCodes) return true
            if (cause is CodecException && cause.errorCode in codecErrorCodes) return true
            // CodecException is itself an IllegalStateException, so a codec exception whose code
            // is out of range still arrives at this branch.
            if (cause is IllegalStateException) {
                // A null message becomes the empty string, which never matches; the match ignores
                // case, so "Released state" counts.
                if (stateErrorPattern.containsMatchIn(cause.message ?: "")) return true
                // Excluding CodecException means a codec exception with an out-of-range code
                // cannot qualify through its stack frame alone; an empty stack trace gives null
                // and no match.
                if (cause !is CodecException &&
                    cause.stackTrace.firstOrNull()?.className == "android.media.MediaCodec"
                ) return true
            }
            cause = cause.cause
        }
        // Reached when no cause in the chain met any of the three tests.
        return false
    }

    /**
     * Maps a Media3 [PlaybackException] to a typed [MiteNoError] by error-code range.
     */
    fun toMiteNoError(error: PlaybackException): MiteNoError {
        val code = error.errorCode
        // The code name becomes the prefix of every mapped message.
        val codeName = error.errorCodeName

        // Use the root cause's message; the full chain is collected for type checks
        var leaf: Throwable = error
        // Walks to the deepest cause and also stops when a cause refers to itself.
        while (leaf.cause != null && leaf.cause !== leaf) leaf = leaf.cause!!
        // When the root has no message, its simple class name is used instead, giving for example
        // "<codeName>: SocketTimeoutException".
        val message = "$codeName: ${leaf.message ?: leaf.javaClass.simpleName}"

        // The list starts with the error itself, followed by each cause until the first null.
        val chain = generateSequence(error as Throwable) { nextCause(it) }.toList()

        // Branches are tried from top to bottom, so each code lands in the first range that
        // contains it.
        return when (code) {
            in drmCodes -> {
                // firstOrNull picks the instance nearest the top of the chain.
                val licenseException = chain.filterIsInstance<LicenseRequestException>().firstOrNull()
                val tokenException = chain.filterIsInstance<DrmTokenException>().firstOrNull()
                // A token exception is checked before a license exception, so a chain holding both
                // maps to DRM_TOKEN_FETCH_FAILED.
                when {
                    tokenException != null -> MiteNoError.Drm(
                        errorCode = MiteNoError.Codes.DRM_TOKEN_FETCH_FAILED,
                        errorCodeName = "DRM_TOKEN_FETCH_FAILED",
                        message = message,
                        isTransient = true,
                        media3ErrorCode = code,
                        throwable = error,
                        httpStatusCode = null,
                    )
                    licenseException != null -> {
                        // The HTTP status is added to the base code: 403 gives base+403 and is not
                        // transient, while 503 gives base+503 and is transient.
                        val status = licenseException.statusCode
                        MiteNoError.Drm(
                            errorCode = MiteNoError.Codes.DRM_LICENSE_HTTP_STATUS_BASE + status,
                            errorCodeName = "DRM_LICENSE_HTTP_STATUS",
                            message = message,
                            isTransient = status >= 500,
                            media3ErrorCode = code,
                            throwable = error,
                            httpStatusCode = status,
                        )
                    }
                    // Code-based cases are reached only when neither exception type is in the
                    // chain.
                    code == PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> MiteNoError.Drm(
                        errorCode = MiteNoError.Codes.DRM_PROVISIONING_FAILED,
                        errorCodeName = "DRM_PROVISIONING_FAILED",
                        message = message,
                        isTransient = true,
                        media3ErrorCode = code,
                        throwable = error,
                        httpStatusCode = null,
                    )
                    // An expired license is marked transient, the same as provisioning failures.
                    code == PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> MiteNoError.Drm(
                        errorCode = MiteNoError.Codes.DRM_SESSION_EXPIRED,
                        errorCodeName = "DRM_SESSION_EXPIRED",
                        message = message,
                        isTransient = true,
                        media3ErrorCode = code,
                        throwable = error,
                        httpStatusCode = null,
                    )
                    // These three codes are the DRM failures marked non-transient apart from the
                    // fallback.
                    code == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED ||
                        code == PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR ||
                        code == PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> MiteNoError.Drm(
                        errorCode = MiteNoError.Codes.DRM_UNSUPPORTED,
                        errorCodeName = "DRM_UNSUPPORTED",
                        message = message,
                        isTransient = false,
                        media3ErrorCode = code,
                        throwable = error,
                        httpStatusCode = null,
                    )
                    else -> MiteNoError.Drm(
                        errorCode = MiteNoError.Codes.DRM_LICENSE_FAILED,
                        errorCodeName = "DRM_LICENSE_FAILED",
                        message = message,
                        isTransient = false,
                        media3ErrorCode = code,
                        throwable = error,
                        httpStatusCode = null,
                    )
                }
            }

            in networkCodes -> {
                val invalidResponseCodeEx = chain.filterIsInstance<InvalidResponseCodeException>().firstOrNull()
                // Null when no InvalidResponseCodeException is found, which moves later checks
                // onto the code alone.
                val httpResponseCode = invalidResponseCodeEx?.responseCode

                // A sample-mapping failure counts as malformed source and takes precedence over
                // any HTTP status in the same chain.
                val isSampleMappingError = chain.any { it is SampleQueueMappingException }

                when {
                    isSampleMappingError -> MiteNoError.Source(
                        errorCode = MiteNoError.Codes.SOURCE_MALFORMED,
                        errorCodeName = "SOURCE_MALFORMED",
                        message = message,
                        media3ErrorCode = code,
                        throwable = error,
                    )

                    // When only the code matches and no status was found, the error code is the
                    // base plus the fallback offset, httpStatusCode is null and isTransient is
                    // false because null is treated as 0.
                    code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS || httpResponseCode != null ->
                        MiteNoError.Network(
                            errorCode = MiteNoError.Codes.NETWORK_HTTP_STATUS_BASE + (httpResponseCode ?: 2),
                            errorCodeName = "NETWORK_HTTP_STATUS",
                            message = message,
                            isTransient = (httpResponseCode ?: 0) >= 500,
                            media3ErrorCode = code,
                            throwable = error,
                            httpStatusCode = httpResponseCode,
                        )

                    // A missing file is reported as a Source error even though its code comes from
                    // the network range.
                    code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                        MiteNoError.Source(
                            errorCode = MiteNoError.Codes.SOURCE_NOT_FOUND,
                            errorCodeName = "SOURCE_NOT_FOUND",
                            message = message,
                            media3ErrorCode = code,
                            throwable = error,
                        )

                    // Every other network code, the timeout included, is marked transient.
                    code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        MiteNoError.Network(
                            errorCode = MiteNoError.Codes.NETWORK_TIMEOUT,
                            errorCodeName = "NETWORK_TIMEOUT",
                            message = message,
                            isTransient = true,
                            media3ErrorCode = code,
                            throwable = error,
                            httpStatusCode = null,
                        )

                    else ->
                        MiteNoError.Network(
                            errorCode = MiteNoError.Codes.NETWORK_CONNECTION_FAILED,
                            errorCodeName = "NETWORK_CONNECTION_FAILED",
                            message = message,
                            isTransient = true,
                            media3ErrorCode = code,
                            throwable = error,
                            httpStatusCode = null,
                        )
                }
            }

            in sourceCodes -> {
                // Only these two parsing codes count as unsupported; any other code from 3000 to
                // 3999 maps to SOURCE_MALFORMED.
                val isUnsupported = code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                    code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                MiteNoError.Source(
                    errorCode = if (isUnsupported) MiteNoError.Codes.SOURCE_UNSUPPORTED else MiteNoError.Codes.SOURCE_MALFORMED,
                    errorCodeName = if (isUnsupported) "SOURCE_UNSUPPORTED" else "SOURCE_MALFORMED",
                    message = message,
                    media3ErrorCode = code,
                    throwable = error,
                )
            }

            in rendererCodes -> {
                // Decoder initialisation and query failures are split out; every other renderer
                // code becomes DECODING_FAILED.
                val isDecoderError = code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                MiteNoError.Renderer(
                    errorCode = if (isDecoderError) MiteNoError.Codes.DECODER_INIT_FAILED else MiteNoError.Codes.DECODING_FAILED,
                    errorCodeName = if (isDecoderError) "DECODER_INIT_FAILED" else "DECODING_FAILED",
                    message = message,
                    media3ErrorCode = code,
                    throwable = error,
                )
            }

            in audioCodes -> MiteNoError.Renderer(
                errorCode = MiteNoError.Codes.AUDIO_OUTPUT_FAILED,
                errorCodeName = "AUDIO_OUTPUT_FAILED",
                message = message,
                media3ErrorCode = code,
                throwable = error,
            )

            // This is compared only after every range above has failed to match.
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ->
                MiteNoError.Live(
                    errorCode = MiteNoError.Codes.BEHIND_LIVE_WINDOW,
                    errorCodeName = "BEHIND_LIVE_WINDOW",
                    message = message,
                    media3ErrorCode = code,
                    throwable = error,
                )

            else -> MiteNoError.Unknown(
                message = message,
                media3ErrorCode = code,
                throwable = error,
            )
        }
    }
}
