/*
 * Runs a single token fetch up to three times, each attempt limited to eight seconds, with longer
 * pauses after each failure.
 */
package com.miteno.core.internal.playback

import com.miteno.api.DrmTokenProvider
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal class RetryingTokenFetchTask(
    private val tokenProvider: DrmTokenProvider,
    private val licenseUrl: String,
    private val callback: LicenseCallback,
) {
    private val maxAttempts = 3

    suspend fun fetch(): String? {
        var lastError: Exception? = null
        for (attempt in 0 until maxAttempts) {
            try {
                // A timeout throws TimeoutCancellationException, which the catch below retries
                // like any other failure, because the outer coroutine is still active.
                return withTimeout(8_000) {
                    TokenFetchTask(tokenProvider, licenseUrl, callback).fetch()
                }
            } catch (e: Exception) {
                // A cancelled caller ends the fetch with its cancellation instead of retrying.
                currentCoroutineContext().ensureActive()
                lastError = e
            }
            if (attempt < maxAttempts - 1) {
                // The pause is 500 ms after the first failure and 1000 ms after the second, with
                // none after the last.
                delay(500L * (attempt + 1))
            }
        }
        // This runs only after all three attempts fail.
        throw DrmTokenException(lastError)
    }
}
