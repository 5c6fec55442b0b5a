/*
 * Serves the player's DRM provisioning and license requests by POSTing them through OkHttp. For a
 * key request it picks the license URL, may fetch a token through RetryingTokenFetchTask while
 * blocking the calling thread, and puts that token into a URL placeholder and a configured header.
 * Request and response bytes pass through the optional transformers in DrmConfig.
 */
package com.miteno.core.internal.playback

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.miteno.api.DrmConfig
import com.miteno.api.OGMediaItem
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID

internal class LicenseCallback(
    private val drmConfig: DrmConfig,
    internal val mediaItem: OGMediaItem,
    private val httpClient: OkHttpClient,
) : MediaDrmCallback {

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): MediaDrmCallback.Response {
        // Provisioning sends an empty body, and the request data goes into the query string as
        // text after the default URL.
        val signedUrl = request.defaultUrl + "&signedRequest=" + String(request.data)
        return MediaDrmCallback.Response(postRequest(signedUrl, emptyMap(), ByteArray(0)))
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response {
        // The key request's own server URL wins, and the configured license URL is used only when
        // it is empty.
        val rawUrl = request.licenseServerUrl.ifEmpty { drmConfig.licenseUrl }

        // Fetch the token from the suspending provider by blocking the calling thread.
        val token: String? = drmConfig.tokenProvider?.let { provider ->
            runBlocking {
                // In the worst case this blocks for about 25.5 s: three 8 s timeouts plus pauses
                // of 0.5 s and 1 s.
                RetryingTokenFetchTask(provider, rawUrl, this@LicenseCallback).fetch()
            }
        }

        var resolvedUrl = rawUrl
        if (token != null && resolvedUrl.contains("{token}")) {
            // The token is form-encoded, so "a b" becomes "a+b". With a null token or no
            // placeholder the URL is left as it is.
            val encoded = URLEncoder.encode(token, Charsets.UTF_8.name())
            resolvedUrl = resolvedUrl.replace("{token}", encoded)
        }

        val headers = buildMap {
            putAll(drmConfig.headers)
            // Send the token in the configured header, if one is set.
            val headerName = drmConfig.tokenHeaderName
            if (token != null && headerName != null) {
                // This is put after the configured headers, so it replaces any header with the
                // same name.
                put(headerName, token)
            }
        }

        val body = drmConfig.licenseRequestTransformer?.invoke(request.data)
            ?: request.data

        val response = postRequest(resolvedUrl, headers, body)
        return MediaDrmCallback.Response(drmConfig.licenseResponseTransformer?.invoke(response) ?: response)
    }

    /**
     * Executes a POST to [url] with [headers] and returns the response body bytes.
     */
    private fun postRequest(url: String, headers: Map<String, String>, body: ByteArray): ByteArray {
        // Content-Type is matched without regard to case and defaults to application/octet-stream.
        // The loop below also sends it as a header.
        val mediaType = headers.entries
            .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
            ?.value?.toMediaType() ?: OCTET_STREAM_TYPE
        val requestBody = body.toRequestBody(mediaType)
        val requestBuilder = Request.Builder().url(url).post(requestBody)
        headers.forEach { (key, value) -> requestBuilder.header(key, value) }
        val request = requestBuilder.build()

        try {
            return httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw LicenseRequestException(response.code)
                }
                // A successful response without a body yields an empty array.
                response.body?.bytes() ?: byteArrayOf()
            }
        } catch (e: IOException) {
            // Report I/O failures as MediaDrmCallbackException.
            val dataSpec = DataSpec.Builder()
                .setUri(url)
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .build()
            // The exception reports no response headers and zero bytes loaded, with the I/O error
            // as its cause.
            throw MediaDrmCallbackException(dataSpec, Uri.parse(url), emptyMap(), 0L, e)
        }
    }

    private companion object {
        val OCTET_STREAM_TYPE = "application/octet-stream".toMediaType()
    }
}
