/*
 * Checks how playback failures become MiteNoError values. A live scenario against a local server
 * covers reporting, analytics and retry position, and a table runs ErrorMapper over media3 error
 * codes and causes. describe() flattens an error to its class, code, code name, retryable flag and
 * HTTP status, so each case is one string.
 */
package com.miteno

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.SampleQueueMappingException
import com.miteno.api.AnalyticsEvent
import com.miteno.api.MiteNo
import com.miteno.api.MiteNoError
import com.miteno.api.OGAnalyticsListener
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import com.miteno.core.internal.playback.DrmTokenException
import com.miteno.core.internal.playback.ErrorMapper
import com.miteno.core.internal.playback.LicenseRequestException
import java.io.File
import java.io.IOException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun describe(e: MiteNoError) = "${e::class.simpleName} ${e.code} ${e.codeName} ${e.retryable} " +
        ((e as? MiteNoError.Network)?.httpStatusCode ?: (e as? MiteNoError.Drm)?.httpStatusCode)

    @Test
    fun failedLoadReportsMappedErrorOnceAndRetryReloadsAtFirstPosition() {
        val wav = writeWav(File(context.cacheDir, "e.wav"), 2.0).readBytes()
        var serve = false
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Answers 404 to every request until serve is set, then serves the 2-second WAV.
            override fun dispatch(request: RecordedRequest) =
                if (serve) MockResponse().setBody(Buffer().write(wav)) else MockResponse().setResponseCode(404)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        val player = MiteNo.Builder(context).build()
        val errors = mutableListOf<MiteNoError>()
        val events = mutableListOf<AnalyticsEvent>()
        var readyAt = -1L
        player.addListener(object : PlaybackListener {
            override fun onError(error: MiteNoError) { errors += error }
            override fun onStateChanged(state: PlaybackState) {
                // Records the position at the first READY after each reset of readyAt, which shows
                // where a load or retry began.
                if (state == PlaybackState.READY && readyAt < 0) readyAt = player.currentPositionMs
            }
        })
        player.addAnalyticsListener(OGAnalyticsListener { if (it is AnalyticsEvent.Error) events += it })
        // Starts at 700 ms; the 404 makes this load fail.
        player.load(OGMediaItem.Builder(server.url("/a.wav").toString()).build(), 700)
        idleUntil { errors.isNotEmpty() }
        // An HTTP status maps to 2000 plus the status, and a 404 is not retryable; the error
        // reaches listeners once and analytics once as an Error event.
        assertEquals(listOf("Network 2404 NETWORK_HTTP_STATUS false 404"), errors.map(::describe))
        assertEquals(listOf(AnalyticsEvent.Error(errors[0])), events)

        serve = true
        player.retry()
        idleUntil { readyAt >= 0 }
        // Once playback passes 1200 ms, a message run on the playback thread throws a source error
        // with code 2001 to fail it mid-stream.
        idleUntil { player.currentPositionMs > 1200 }
        (player.engine as ExoPlayer).createMessage { _, _ ->
            throw ExoPlaybackException.createForSource(IOException(), 2001)
        }.send()
        idleUntil { errors.size == 2 }
        readyAt = -1
        player.retry()
        idleUntil { readyAt >= 0 }
        // Retry reloads at the 700 ms where the item was first loaded, not at the 1200 ms or later
        // where it failed.
        assertTrue("ready at $readyAt", readyAt in 700..800)
        assertEquals("Network 2000 NETWORK_CONNECTION_FAILED true null", describe(errors[1]))

        player.load(OGMediaItem.Builder(File(context.cacheDir, "missing.wav").toURI().toString()).build())
        idleUntil { errors.size == 3 }
        // A missing local file maps to SOURCE_NOT_FOUND, not to a network error.
        assertEquals("Source 3002 SOURCE_NOT_FOUND false null", describe(errors[2]))
        player.release()
        server.shutdown()
    }

    @Test
    fun errorMapperRules() {
        // Builds a PlaybackException with no message; in several cases below the cause decides the
        // result.
        fun pe(code: Int, cause: Throwable? = null) = PlaybackException(null, cause, code)
        // A 503 response wrapped in an IOException checks that the mapper finds the status below
        // the top-level cause.
        val http503 = IOException(InvalidResponseCodeException(503, null, null, emptyMap(), DataSpec.Builder().setUri("http://h").build(), ByteArray(0)))
        // Worked rules: 503 gives 2503 and is retryable, while a bare 2004 gives 2002. A
        // SampleQueueMappingException turns 2004 into SOURCE_MALFORMED. A DrmTokenException
        // outranks the licence 403 inside it, and a licence 403 is not retryable but a 502 is.
        val cases = listOf(
            pe(2001, http503) to "Network 2503 NETWORK_HTTP_STATUS true 503",
            pe(2004) to "Network 2002 NETWORK_HTTP_STATUS false null",
            pe(2004, SampleQueueMappingException("video/avc")) to "Source 3000 SOURCE_MALFORMED false null",
            pe(2002) to "Network 2001 NETWORK_TIMEOUT true null",
            pe(2001) to "Network 2000 NETWORK_CONNECTION_FAILED true null",
            pe(2005) to "Source 3002 SOURCE_NOT_FOUND false null",
            pe(3003) to "Source 3001 SOURCE_UNSUPPORTED false null",
            pe(3004) to "Source 3001 SOURCE_UNSUPPORTED false null",
            pe(3001) to "Source 3000 SOURCE_MALFORMED false null",
            pe(4001) to "Renderer 5000 DECODER_INIT_FAILED false null",
            pe(4003) to "Renderer 5001 DECODING_FAILED false null",
            pe(5001) to "Renderer 5002 AUDIO_OUTPUT_FAILED false null",
            pe(6004, LicenseRequestException(403)) to "Drm 4403 DRM_LICENSE_HTTP_STATUS false 403",
            pe(6004, IOException(LicenseRequestException(502))) to "Drm 4502 DRM_LICENSE_HTTP_STATUS true 502",
            pe(6004, DrmTokenException(LicenseRequestException(403))) to "Drm 4002 DRM_TOKEN_FETCH_FAILED true null",
            pe(6002) to "Drm 4003 DRM_PROVISIONING_FAILED true null",
            pe(6008) to "Drm 4004 DRM_SESSION_EXPIRED true null",
            pe(6001) to "Drm 4005 DRM_UNSUPPORTED false null",
            pe(6005) to "Drm 4005 DRM_UNSUPPORTED false null",
            pe(6006) to "Drm 4000 DRM_LICENSE_FAILED false null",
            pe(1002) to "Live 6000 BEHIND_LIVE_WINDOW true null",
            pe(1000) to "Unknown 9000 UNKNOWN false null",
        )
        assertEquals(cases.map { it.second }, cases.map { describe(ErrorMapper.toMiteNoError(it.first)) })
        // The message joins the media3 error code name with the HTTP exception's own message.
        assertEquals(
            "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: Response code: 503",
            ErrorMapper.toMiteNoError(pe(2001, http503)).message,
        )
    }
}
