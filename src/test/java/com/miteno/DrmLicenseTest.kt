/*
 * Checks how a DRM config shapes the licence request: headers, a token sent by header or URL
 * placeholder, request and response transformers, HTTP failures, token provider retries and the
 * builder's validation rules. request() loads an item with the config and builds the player's DRM
 * session manager. It reads the manager's private media DRM callback by reflection and sends a key
 * request directly, so no real MediaDrm takes part.
 */
package com.miteno

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import com.miteno.api.DrmConfig
import com.miteno.api.DrmTokenProvider
import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import com.miteno.core.internal.playback.DrmTokenException
import com.miteno.core.internal.playback.ErrorMapper
import com.miteno.core.internal.playback.LicenseRequestException
import com.miteno.core.internal.playback.MiteNoImpl
import java.io.IOException
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrmLicenseTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val player = MiteNo.Builder(RuntimeEnvironment.getApplication()).build() as MiteNoImpl

    @After fun tearDown() { player.release(); server.shutdown() }

    private fun request(config: DrmConfig): ByteArray {
        player.load(OGMediaItem.Builder("file:///none.wav").setDrm(config).build(), playWhenReady = false)
        // The load just above supplies the config that this manager's callback applies.
        val manager = MiteNoImpl.createDrmSessionManager(player, MediaItem.fromUri("file:///none.wav"))
        val callback = DefaultDrmSessionManager::class.java.getDeclaredField("callback")
            .apply { isAccessible = true }.get(manager) as MediaDrmCallback
        // The key request body is the bytes of "req"; the returned data is the licence after any
        // response transformer.
        return callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("req".toByteArray(), "")).data
    }

    @Test
    fun keyRequestIsPostedWithTokenHeadersAndTransformers() {
        val url = server.url("/lic").toString()
        server.enqueue(MockResponse().setBody("lic"))
        val headerConfig = DrmConfig.Builder(url)
            .addHeader("content-type", "application/json").addHeader("X-App", "a")
            .setTokenProvider("X-Token") { "t1" }
            .setLicenseRequestTransformer { "[".toByteArray() + it }
            .setLicenseResponseTransformer { it + "!".toByteArray() }
            .build()
        // The response "lic" comes back as "lic!" from the response transformer, and the request
        // transformer prefixed the body with "[".
        assertEquals("lic!", String(request(headerConfig)))
        val first = server.takeRequest()
        // The request is a POST carrying the token header, the added header and the caller-set
        // content type in place of the default.
        assertEquals("POST /lic t1 a application/json [req",
            "${first.method} ${first.path} ${first.getHeader("X-Token")} ${first.getHeader("X-App")} " +
                "${first.getHeader("Content-Type")} ${first.body.readUtf8()}")

        server.enqueue(MockResponse().setResponseCode(403))
        val e = assertThrows(IOException::class.java) {
            // The {token} placeholder is replaced with the form-encoded token, so "a b/c" becomes
            // "a+b%2Fc".
            request(DrmConfig.Builder("$url?t={token}").setUrlTokenProvider { "a b/c" }.build())
        }
        val second = server.takeRequest()
        assertEquals("/lic?t=a+b%2Fc application/octet-stream req",
            "${second.path} ${second.getHeader("Content-Type")} ${second.body.readUtf8()}")
        // The cause chain holds exactly one LicenseRequestException, and it carries the 403
        // status.
        assertEquals(403, generateSequence<Throwable>(e) { it.cause }.filterIsInstance<LicenseRequestException>().single().statusCode)
        val mapped = ErrorMapper.toMiteNoError(PlaybackException(null, e, PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED))
        // Licence HTTP statuses map to 4000 plus the status, so 403 gives 4403.
        assertEquals("DRM_LICENSE_HTTP_STATUS 4403", "${mapped.codeName} ${mapped.code}")
    }

    @Test
    fun tokenProviderFailingThreeTimesGivesDrmTokenException() {
        var calls = 0
        val provider = DrmTokenProvider { calls++; throw IOException("down") }
        val e = assertThrows(DrmTokenException::class.java) {
            request(DrmConfig.Builder(server.url("/lic").toString()).setTokenProvider("X-Token", provider).build())
        }
        // The provider is tried three times, and without a token no licence request reaches the
        // server.
        assertEquals(3, calls)
        assertEquals(0, server.requestCount)
        val mapped = ErrorMapper.toMiteNoError(PlaybackException(null, e, PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED))
        // A token fetch failure maps to DRM_TOKEN_FETCH_FAILED and is marked retryable.
        assertEquals("DRM_TOKEN_FETCH_FAILED true", "${mapped.codeName} ${mapped.retryable}")
    }

    @Test
    fun drmConfigBuilderRules() {
        val provider = DrmTokenProvider { "t" }
        assertThrows(IllegalArgumentException::class.java) { DrmConfig.Builder(" ").build() }
        assertThrows(IllegalArgumentException::class.java) {
            // A header token provider plus a URL token provider is rejected when the URL has no
            // {token} placeholder.
            DrmConfig.Builder("https://l/x").setTokenProvider("H", provider).setUrlTokenProvider(provider).build()
        }
        // A pause renewal threshold of 0 is rejected by the setter itself, before build.
        assertThrows(IllegalArgumentException::class.java) { DrmConfig.Builder("https://l/x").setPauseRenewalThreshold(0) }
        val ok = DrmConfig.Builder("https://l/{token}").setTokenProvider("H", provider).setUrlTokenProvider(provider).build()
        // With a {token} URL both providers are accepted, and the header name comes out null.
        assertEquals(null, ok.tokenHeaderName)
        assertEquals(DrmConfig.DEFAULT_PAUSE_RENEWAL_THRESHOLD_MS, ok.pauseRenewalThresholdMs)
    }
}
