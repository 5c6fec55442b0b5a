/*
 * Checks how the player lists and selects text, audio and video tracks. The first test loads a
 * short local audio file with three sideloaded subtitle files, one per format. It then checks the
 * MIME types given to the engine, the track ids and labels, and the TextTrackChanged events
 * produced by selection. The second test serves an HLS master playlist from a local MockWebServer.
 * It checks how variants become ordered video qualities and how renditions become audio tracks.
 * Each test instance gets its own player, and every analytics event goes into events, which the
 * tests filter by type.
 */
package com.miteno

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import com.miteno.api.AnalyticsEvent
import com.miteno.api.AnalyticsEvent.AudioTrackChanged
import com.miteno.api.AnalyticsEvent.TextTrackChanged
import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import com.miteno.api.SubtitleSource
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<AnalyticsEvent>()
    /**
     * Every analytics event is collected here. Assertions filter for the track-change types, so
     * other events do not matter.
     */
    private val player = MiteNo.Builder(context).build().apply { addAnalyticsListener { events += it } }

    @Test
    fun sideloadedSubtitlesAreListedAndSelected() {
        val dir = context.cacheDir
        File(dir, "en.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:01.000\nHello\n")
        // The upper-case extension must still map to SubRip, as the MIME assertion below requires.
        File(dir, "fr.SRT").writeText("1\n00:00:00,000 --> 00:00:01,000\nBonjour\n")
        File(dir, "de.ttml").writeText("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div><p begin=\"0s\" end=\"1s\">Hallo</p></div></body></tt>")
        // Language comes from the file name before its first dot. The French entry has no label,
        // which the listing shows as "null".
        val subs = listOf("en.vtt" to "English", "fr.SRT" to null, "de.ttml" to "Deutsch").map { (name, label) ->
            SubtitleSource(File(dir, name).toURI().toString(), name.substringBefore('.'), label)
        }
        player.load(OGMediaItem.Builder(writeWav(File(dir, "s.wav"), 1.0).toURI().toString()).setSideloadedSubtitles(subs).build())
        idleUntil { player.textTracks.size == 3 }
        val engine = player.engine as ExoPlayer
        // MIME types follow the order of the sideloaded list, one per file.
        assertEquals(listOf(MimeTypes.TEXT_VTT, MimeTypes.APPLICATION_SUBRIP, MimeTypes.APPLICATION_TTML),
            engine.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.map { it.mimeType })
        fun shown() = player.textTracks.map { "${it.id} ${it.language} ${it.label} ${it.isSelected}" }
        // Ids take the form "group:index", with one group per subtitle file. Nothing is selected
        // at first.
        assertEquals(listOf("0:0 en English false", "1:0 fr null false", "2:0 de Deutsch false"), shown())
        player.selectTextTrack("1:0")
        idleUntil { player.textTracks[1].isSelected }
        // Ids that are malformed ("1", "a:0", "1:0:0") or out of range ("7:0") must raise no error
        // and add no event, since only three TextTrackChanged events are expected.
        listOf("1", "a:0", "1:0:0", "7:0").forEach { player.selectTextTrack(it) }
        // Null clears the text selection, which the events list records as TextTrackChanged(null,
        // null).
        player.selectTextTrack(null)
        idleUntil { player.textTracks.none { it.isSelected } }
        player.selectTextTrack("2:0")
        idleUntil { player.textTracks[2].isSelected }
        assertEquals(listOf(TextTrackChanged("1:0", "fr"), TextTrackChanged(null, null), TextTrackChanged("2:0", "de")),
            events.filterIsInstance<TextTrackChanged>())
        player.release()
    }

    @Test
    fun hlsRenditionsGiveAudioTracksAndQualities() {
        // Every rendition and variant gets this one-segment playlist. Its segment, s.ts, gets a
        // 404, because the test reads only the track lists.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns.ts\n#EXT-X-ENDLIST\n"
        // Two audio renditions (en with 2 channels, de with 6) and three variants in the order
        // 720p/2M, 360p/800k, 720p/3M.
        val master = """#EXTM3U
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",CHANNELS="2",DEFAULT=YES,URI="en.m3u8"
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Deutsch",LANGUAGE="de",CHANNELS="6",URI="de.m3u8"
#EXT-X-STREAM-INF:BANDWIDTH=2000000,AVERAGE-BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS="avc1.64001f,mp4a.40.2",AUDIO="a"
hi.m3u8
#EXT-X-STREAM-INF:BANDWIDTH=800000,AVERAGE-BANDWIDTH=800000,RESOLUTION=640x360,CODECS="avc1.64001f,mp4a.40.2",AUDIO="a"
lo.m3u8
#EXT-X-STREAM-INF:BANDWIDTH=3000000,AVERAGE-BANDWIDTH=3000000,RESOLUTION=1280x720,CODECS="avc1.64001f,mp4a.40.2",AUDIO="a"
top.m3u8
"""
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when {
                    request.path == "/master.m3u8" -> MockResponse().setBody(master)
                    request.path!!.endsWith(".m3u8") -> MockResponse().setBody(media)
                    else -> MockResponse().setResponseCode(404)
                }
            }
            // Port 0 lets the system pick a free port on loopback, and server.url then builds
            // addresses with it.
            start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        }
        player.load(OGMediaItem.Builder(server.url("/master.m3u8").toString()).build())
        idleUntil { player.videoQualities.size == 3 && player.audioTracks.size == 2 }
        fun qualities() = player.videoQualities.map { "${it.id} ${it.height} ${it.bitrate} ${it.isSelected}" }
        // The list is sorted by height, then bitrate, while ids keep the manifest position. So
        // lo.m3u8, the second variant, comes first as "0:1", and top.m3u8 comes last as "0:2".
        assertEquals(listOf("0:1 360 800000 false", "0:0 720 2000000 false", "0:2 720 3000000 false"), qualities())
        player.selectVideoQuality("0:2")
        // The selected flag is read back at once, with no idle wait.
        assertEquals(listOf(false, false, true), player.videoQualities.map { it.isSelected })
        player.selectVideoQuality(null)
        // Null clears the choice of quality, leaving no variant marked.
        assertEquals(listOf(false, false, false), player.videoQualities.map { it.isSelected })
        // Each audio rendition is its own group, and channelCount comes from the CHANNELS
        // attribute.
        assertEquals(listOf("0:0 en 2", "1:0 de 6"), player.audioTracks.map { "${it.id} ${it.language} ${it.channelCount}" })
        player.selectAudioTrack("1:0")
        idleUntil { player.audioTracks[1].isSelected }
        // Only the explicit switch to German produces an event. The default English rendition adds
        // none.
        assertEquals(listOf(AudioTrackChanged("1:0", "de")), events.filterIsInstance<AudioTrackChanged>())
        player.release()
        // The server is shut down after the player is released.
        server.shutdown()
    }
}
