/*
 * Checks three player features against loaded media under Robolectric: live-stream information and
 * live-edge reporting for an HLS playlist served from a local MockWebServer, handing playback to a
 * cast player and back, and a standby buffer that stops loading at its profile's time or byte cap.
 * Each test builds players through MiteNo.Builder and drives the paused main looper with idleUntil
 * or elapsed-time waits. Each test also releases every player and server it started. A pure
 * arithmetic check of LiveProgress sits between them.
 */
package com.miteno

import android.os.SystemClock
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import com.miteno.api.MiteNo
import com.miteno.api.OGBufferProfile
import com.miteno.api.OGBufferRole
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import com.miteno.api.StreamType
import com.miteno.api.cast.CastConnector
import com.miteno.api.cast.CastSessionListener
import com.miteno.api.cast.CastState
import com.miteno.core.internal.playback.MiteNoImpl
import com.miteno.internal.live.LiveProgress
import java.io.File
import java.net.InetAddress
import java.time.Instant
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveCastStandbyTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun liveInfoEdgeAndTicker() {
        // 16 ADTS frames (AAC-LC, 8 kHz mono, 1024 samples each) = 2.048 s per packed-audio segment.
        val frame = byteArrayOf(-1, -15, 0x6C, 0x40, 2, 0x3F, -4) + ByteArray(10)
        // Concatenates 16 copies of the frame by repeated array appends, so every segment request
        // returns the same 2.048 s of audio.
        val seg = ByteArray(0).let { var b = it; repeat(16) { b += frame }; b }
        // Dates the first segment 20 480 ms ago, which is 10 segments of 2.048 s, so the end of
        // the playlist lines up with the current wall-clock time.
        val pdt = Instant.ofEpochMilli(System.currentTimeMillis() - 20_480)
        // Ten segments and no end tag, so the playlist reads as a live stream whose window is 10 ×
        // 2048 = 20 480 ms, the value later asserted for dvrWindowMs.
        val m3u8 = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PROGRAM-DATE-TIME:$pdt\n" +
            (0 until 10).joinToString("") { "#EXTINF:2.048,\ns$it.aac\n" }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Any path ending in .m3u8 gets the playlist; every other request, s0.aac to s9.aac,
            // gets the same segment bytes.
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith(".m3u8")) MockResponse().setBody(m3u8)
                else MockResponse().setBody(Buffer().write(seg))
        }
        // Port 0 lets the system pick a free port, which server.url then builds into the playlist
        // URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val player = MiteNo.Builder(context).build()
        val edges = mutableListOf<Boolean>()
        player.addListener(object : PlaybackListener {
            override fun onLiveEdgeChanged(atLiveEdge: Boolean) { edges += atLiveEdge }
        })
        // A plain file is loaded first so the next assertion shows that liveInfo stays null for
        // non-live media.
        player.load(OGMediaItem.Builder(writeWav(File(context.cacheDir, "v.wav")).toURI().toString()).build())
        idleUntil { player.state == PlaybackState.READY }
        assertNull(player.liveInfo)
        player.load(OGMediaItem.Builder(server.url("/live.m3u8").toString()).setStreamType(StreamType.LIVE_DVR).build())
        // Waits for the first onLiveEdgeChanged as well as for playback, because the edge list is
        // compared in full later.
        idleUntil { player.isPlaying && edges.isNotEmpty() }
        val info = player.liveInfo!!
        assertEquals(StreamType.LIVE_DVR, info.streamType)
        assertEquals(20_480L, info.dvrWindowMs)
        assertTrue(info.atLiveEdge)
        // Expected latency is wall-clock time minus the stream's start date minus the playback
        // position, i.e. how far the played moment lags behind now; the player's figure must be
        // within one second of it.
        val offset = System.currentTimeMillis() - pdt.toEpochMilli() - player.currentPositionMs
        assertTrue("${info.latencyMs} vs $offset", abs(info.latencyMs - offset) < 1_000)
        val t = SystemClock.elapsedRealtime()
        // Lets about 2.5 s of clock pass while playing at the edge; the edge list must still hold
        // one entry, so staying at the edge raises no repeat events.
        idleUntil { SystemClock.elapsedRealtime() - t > 2_500 }
        assertEquals(listOf(true), edges)
        player.seekTo(0)
        // liveInfo reflects the seek at once, while the listener's false arrives only after more
        // looper time, hence the wait on the next line.
        assertFalse(player.liveInfo!!.atLiveEdge)
        idleUntil { edges.size > 1 }
        player.seekToLiveEdge()
        // seekToLiveEdge must land exactly on the timeline window's default position, read from
        // the ExoPlayer engine itself.
        val window = (player.engine as ExoPlayer).currentTimeline.getWindow(0, Timeline.Window())
        assertEquals(window.defaultPositionMs, player.currentPositionMs)
        idleUntil { edges.size > 2 }
        // The full sequence: at the edge on start, off it after the seek to 0, back at it after
        // seekToLiveEdge.
        assertEquals(listOf(true, false, true), edges)
        player.release()
        server.shutdown()
    }

    @Test
    fun liveProgressFractions() {
        // Worked values: 90 000 + 10 000 gives 100 000, while a negative third argument of −5 000
        // leaves 70 000 instead of reducing it.
        assertEquals(100_000L, LiveProgress.domainMs(0, 90_000, 10_000, 60_000))
        assertEquals(70_000L, LiveProgress.domainMs(0, 70_000, -5_000, 60_000))
        // (51 000 − 1 000) / 100 000 = 0.5; a result above 1 is capped at 1, and a zero last
        // argument gives 0 instead of dividing by zero.
        assertEquals(0.5f, LiveProgress.fraction(1_000, 51_000, 100_000))
        assertEquals(1f, LiveProgress.fraction(0, 150_000, 100_000))
        assertEquals(0f, LiveProgress.fraction(0, 50_000, 0))
        // (40 000 + 30 000) / 100 000 = 0.7, and again 0 when the last argument is 0.
        assertEquals(0.7f, LiveProgress.bufferedFraction(0, 40_000, 30_000, 100_000))
        assertEquals(0f, LiveProgress.bufferedFraction(0, 40_000, 30_000, 0))
        // (100 000 − 60 000) / 100 000 = 0.4; a zero first argument yields 0.
        assertEquals(0.4f, LiveProgress.expiredFraction(100_000, 60_000))
        assertEquals(0f, LiveProgress.expiredFraction(0, 60_000))
    }

    @Test
    fun castHandOverAndBack() {
        val uri = writeWav(File(context.cacheDir, "c.wav"), 2.0).toURI().toString()
        val remote = ExoPlayer.Builder(context).build()
        var session: CastSessionListener? = null
        // createCastPlayer keeps the session listener and returns the second ExoPlayer, so the
        // test fires session events itself and reads the remote engine's media item and position.
        val player = MiteNo.Builder(context).setProgressUpdateInterval(100).setCastConnector(object : CastConnector {
            override fun createCastPlayer(listener: CastSessionListener): Any { session = listener; return remote }
            override fun release() {}
        }).build()
        val states = mutableListOf<CastState>()
        // Holds the last reported progress position; −1 means no tick seen yet.
        var tick = -1L
        player.addListener(object : PlaybackListener {
            override fun onCastStateChanged(state: CastState) { states += state }
            override fun onProgress(positionMs: Long, bufferedMs: Long, durationMs: Long) { tick = positionMs }
        })
        player.load(OGMediaItem.Builder(uri).build())
        idleUntil { player.currentPositionMs >= 400 }
        val at = player.currentPositionMs
        val s = session!!
        // Becoming available starts the handover: the local engine stops playing and the remote
        // one is loaded with the same URI at the local position.
        s.onCastSessionAvailable()
        assertTrue(player.isCasting)
        assertFalse((player.engine as ExoPlayer).playWhenReady)
        assertEquals(uri, remote.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(remote.currentPosition in at..at + 10) // the local playback thread may move on one step
        // Of these three reports only one CONNECTED reaches listeners; neither NOT_CONNECTED nor
        // the repeated CONNECTED is passed on.
        listOf(CastState.NOT_CONNECTED, CastState.CONNECTED, CastState.CONNECTED).forEach(s::onCastStateChanged)
        assertEquals(listOf(CastState.CONNECTED), states)
        s.onCastDeviceChanged("Living Room")
        assertEquals("Living Room", player.castDeviceName)
        // Progress keeps ticking while casting, now from the remote position; waiting past 1 000
        // ms also gives the bookmark time to move.
        idleUntil { tick >= 1_000 }
        // The ticker's last remote position; the remote's playback thread may move on a few ms
        // between that read and the one it reports as progress.
        val bookmark = (player as MiteNoImpl).bookmarkMs
        assertTrue(bookmark in 900..tick)
        // Moving the remote after the last tick shows that the handback uses the bookmark, not a
        // fresh read of the remote at disconnect: the local position must equal the bookmark, not
        // 100.
        remote.seekTo(100)
        s.onCastSessionUnavailable()
        assertFalse(player.isCasting)
        assertEquals(bookmark, player.currentPositionMs)
        // Handing back resumes local playback.
        assertTrue((player.engine as ExoPlayer).playWhenReady)
        player.release()
        remote.release()
    }

    @Test
    fun standbyStopsAtProfileCaps() {
        // Profiles need at least 2 MiB (2 shl 20 = 2 097 152 bytes) and at least 1 000 ms; one
        // byte or one millisecond less is rejected.
        assertThrows(IllegalArgumentException::class.java) { OGBufferProfile((2 shl 20) - 1, 1_000) }
        assertThrows(IllegalArgumentException::class.java) { OGBufferProfile(2 shl 20, 999) }
        // 30 s at 48 kHz mono = 96 kB/s; the file source asks the load control after every 1 MB.
        val uri = writeWav(File(context.cacheDir, "long.wav"), 30.0, 48_000, pcm = true).toURI().toString()
        // Builds a player in the STANDBY role with a 2 MiB profile and the given time cap, and
        // loads without starting playback, so only buffering happens.
        fun standby(maxMs: Int) = MiteNo.Builder(context)
            .setStandbyBufferProfile(OGBufferProfile(2 shl 20, maxMs)).build().apply {
                setBufferRole(OGBufferRole.STANDBY)
                load(OGMediaItem.Builder(uri).build(), playWhenReady = false)
            }
        // A player has settled once something is buffered and its engine has stopped loading.
        fun settled(p: MiteNo) = p.bufferedPositionMs > 0 && !(p.engine as ExoPlayer).isLoading
        // byTime is held by its 1 000 ms cap; byBytes has a 60 s cap, so its 2 MiB limit binds
        // first: 2 097 152 / 96 000 ≈ 21.8 s of audio.
        val byTime = standby(1_000)
        val byBytes = standby(60_000)
        idleUntil { settled(byTime) && byBytes.bufferedPositionMs >= 20_000 && settled(byBytes) }
        // The extra second of waiting shows that loading has really stopped rather than paused
        // between checks.
        val t = SystemClock.elapsedRealtime()
        idleUntil { SystemClock.elapsedRealtime() - t > 1_000 }
        // Loading runs in 1 MB steps of about 10.9 s each, so the time cap can overshoot by up to
        // one step; hence the 12 000 upper bound.
        assertTrue("${byTime.bufferedPositionMs}", byTime.bufferedPositionMs in 1_000..12_000)
        // Below 24 000 means the byte cap stopped it near 21.8 s, well short of the 30 s file.
        assertTrue("${byBytes.bufferedPositionMs}", byBytes.bufferedPositionMs < 24_000)
        // Switching the same player to ACTIVE lifts the standby caps, and it then buffers the
        // whole 30 s file.
        byTime.setBufferRole(OGBufferRole.ACTIVE)
        idleUntil { byTime.bufferedPositionMs == 30_000L }
        byTime.release()
        byBytes.release()
    }
}
