package com.miteno.api

/**
 * Host-supplied DRM token issuer. **Suspending** so the host can obtain a
 * fresh token without blocking.
 */
fun interface DrmTokenProvider {
    /**
     * The result is nullable, so a provider may return no token.
     */
    suspend fun getToken(request: DrmTokenRequest): String?
}
