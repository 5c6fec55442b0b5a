/*
 * Asks the provider once for a token for the license URL and the callback's media item, and passes
 * a null token through.
 */
package com.miteno.core.internal.playback

import com.miteno.api.DrmTokenProvider
import com.miteno.api.DrmTokenRequest

internal class TokenFetchTask(
    private val tokenProvider: DrmTokenProvider,
    private val licenseUrl: String,
    private val callback: LicenseCallback,
) {
    suspend fun fetch(): String? = tokenProvider.getToken(
        DrmTokenRequest(licenseUrl, callback.mediaItem)
    )
}
