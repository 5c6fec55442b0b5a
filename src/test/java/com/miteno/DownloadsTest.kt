/*
 * Drives the offline downloads API end to end against a local MockWebServer, with Robolectric
 * standing in for the Android service and looper. Each test registers routes and gets a manager
 * through OGDownloads, whose listener turns every state change and failure into a short string. It
 * then steps the main looper while handing any service start intents to OGDownloadService. The
 * cases cover state reporting, track selection limits, pausing, failed preparation and retry,
 * damaged metadata, DRM licence failure, the foreground notification and offline playback.
 * tearDown resets the static download engine so no test sees another's downloads.
 */
package com.miteno

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.StreamKey
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.miteno.api.DrmConfig
import com.miteno.api.MiteNo
import com.miteno.api.MiteNoError
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.StreamType
import com.miteno.api.downloads.OGDownload
import com.miteno.api.downloads.OGDownloadConfig
import com.miteno.api.downloads.OGDownloadListener
import com.miteno.api.downloads.OGDownloadManager
import com.miteno.api.downloads.OGDownloadState
import com.miteno.api.downloads.OGDownloads
import com.miteno.api.downloads.OGDownloadsConfig
import com.miteno.core.internal.playback.DownloadEngine
import com.miteno.core.internal.playback.DownloadRecord
import com.miteno.core.internal.playback.MetaStore
import com.miteno.internal.downloads.OGDownloadService
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Maps a request path such as "/a.wav" to a factory for its response; the dispatcher answers
     * 404 for any path not in the map, which the failure tests rely on.
     */
    private val routes = mutableMapOf<String, () -> MockResponse>()
    /**
     * Controller of the single OGDownloadService instance, created by the first start intent and
     * reused for later ones.
     */
    private var service: ServiceController<OGDownloadService>? = null
    private var startId = 0
    private val events = mutableListOf<String>()
    private val progressTimes = mutableListOf<Long>()
    private var failure: MiteNoError? = null
    /**
     * Bytes of the generated WAV, written once per test instance on first use and served by
     * serveWav.
     */
    private val wav by lazy { writeWav(File(context.cacheDir, "t.wav")).readBytes() }

    @Before
    fun setUp() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Gives the active network the validated capability, so anything that checks connectivity
        // sees a usable network.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        // Binds to loopback on port 0, so the system picks a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        // DownloadEngine is a process-wide singleton; releasing it and clearing its flags and
        // DownloadService's static helpers keeps one test's manager, cache and downloads out of
        // the next.
        DownloadEngine.instance?.run { downloadManager.release(); cache.release() }
        DownloadEngine.instance = null
        DownloadEngine.downloadsMissing = false
        DownloadService.clearDownloadManagerHelpers()
        // Drops decoder info cached from the shadow codecs that
        // heightCapAndLanguagesReachTrackSelection registers.
        MediaCodecUtil.clearDecoderInfoCache()
        server.shutdown()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port}/$path"

    private fun serveWav(path: String, bytesPerQuarterSecond: Long = 2000) {
        // The body is throttled to bytesPerQuarterSecond bytes every 250 ms. The default 2000
        // gives 8000 bytes/s, so a download is still running when a test pauses it, while 100000
        // lets a test finish quickly.
        routes["/$path"] = {
            MockResponse().setBody(Buffer().write(wav)).throttleBody(bytesPerQuarterSecond, 250, TimeUnit.MILLISECONDS)
        }
    }

    /** Starts OGDownloadService with each intent DownloadService.send… sent, as Android would. */
    private fun pump() {
        // Keeps delivering until no start intent is left, since handling one command can send
        // another; each delivery gets a new, increasing start id.
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            // The first intent builds and creates the service; later ones reuse its controller, as
            // Android sends commands to a running service.
            service = service?.withIntent(intent)?.startCommand(0, ++startId)
                ?: Robolectric.buildService(OGDownloadService::class.java, intent).create().startCommand(0, ++startId)
        }
    }

    private fun manager(config: OGDownloadsConfig = OGDownloadsConfig.DEFAULT): OGDownloadManager {
        OGDownloads.initialize(context, config)
        return OGDownloads.getManager(context).also {
            it.addListener(object : OGDownloadListener {
                override fun onDownloadStateChanged(download: OGDownload) {
                    events += "${download.url.substringAfterLast('/')} ${download.state} ${download.title}"
                }
                override fun onDownloadProgress(download: OGDownload) { progressTimes += SystemClock.uptimeMillis() }
                override fun onDownloadFailed(download: OGDownload, error: MiteNoError) {
                    failure = error
                    events += "${download.url.substringAfterLast('/')} ${error.code} ${download.state}"
                }
            })
        }
    }

    private fun await(event: String) = idleUntil { pump(); event in events }

    /**
     * Advances the main looper in 10 ms steps. Each step sleeps 2 ms of real time so background
     * download threads can run, then pumps service intents; 300 ms means 30 steps.
     */
    private fun idleFor(ms: Long) = repeat((ms / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(2); pump()
    }

    @Test
    fun downloadsItemAndReportsEachStateOnce() {
        serveWav("a.wav")
        val manager = manager(OGDownloadsConfig.Builder().setMaxParallelDownloads(2).build())
        val url = url("a.wav")
        manager.add(OGMediaItem.Builder(url).setTitle("Tone").setThumbnailTrack(url("t.vtt")).build())
        await("a.wav COMPLETED Tone")
        // Each state is reported exactly once, in order, with the title set on the item.
        assertEquals(listOf("a.wav QUEUED Tone", "a.wav DOWNLOADING Tone", "a.wav COMPLETED Tone"), events)
        // Progress callbacks come about once a second: at least two arrive, and every gap between
        // neighbours lies in 1000..1010 ms.
        assertTrue(progressTimes.size >= 2 && progressTimes.zipWithNext { a, b -> b - a }.all { it in 1000L..1010L })
        val download = manager.getDownloads().single()
        assertEquals(listOf("Tone", url("t.vtt"), 100f), listOf(download.title, download.thumbnailTrackUrl, download.progressPercent))
        assertEquals("Tone", manager.getDownload(url)!!.title)

        // Adding a URL that is already downloaded keeps the first record: the title stays "Tone"
        // and no new event fires.
        manager.add(OGMediaItem.Builder(url).setTitle("Again").build())
        idleFor(300)
        assertEquals("Tone", manager.getDownload(url)!!.title)
        assertEquals(3, events.size)
        // Live streams are rejected synchronously in add and leave nothing listed.
        assertThrows(IllegalArgumentException::class.java) {
            manager.add(OGMediaItem.Builder(url("live.m3u8")).setStreamType(StreamType.LIVE).build())
        }
        assertEquals(1, manager.getDownloads().size)
    }

    @Test
    fun heightCapAndLanguagesReachTrackSelection() {
        // Clears cached decoder lists so MediaCodecUtil sees the shadow codecs added below.
        MediaCodecUtil.clearDecoderInfoCache()
        // Registers one AVC video and one AAC audio decoder so track selection finds decoders for
        // the variants' codecs.
        val video = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = 8; level = 0x4000 }))
        val audio = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2))
        for (caps in listOf(video, audio)) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("$caps").setCapabilities(caps.build()).build())
        }
        // Every variant and rendition playlist is the same one-segment VOD list; only the master
        // playlist matters here.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\ns.ts\n#EXT-X-ENDLIST\n"
        val renditions = listOf("AUDIO", "SUBTITLES").joinToString("") { type ->
            listOf("en", "es").joinToString("") { "#EXT-X-MEDIA:TYPE=$type,GROUP-ID=\"$type\",LANGUAGE=\"$it\",NAME=\"$it\",URI=\"$type$it.m3u8\"\n" }
        }
        // Variant 360 gets BANDWIDTH 1080000 and RESOLUTION 640x360, and variant 720 gets 2160000
        // and 1280x720, from height × 3000 and height × 16 / 9.
        val variants = listOf(360, 720).joinToString("") { h ->
            "#EXT-X-STREAM-INF:BANDWIDTH=${h * 3000},RESOLUTION=${h * 16 / 9}x$h,CODECS=\"avc1.640028,mp4a.40.2\",AUDIO=\"AUDIO\",SUBTITLES=\"SUBTITLES\"\n$h.m3u8\n"
        }
        for (name in listOf("360", "720", "AUDIOen", "AUDIOes", "SUBTITLESen", "SUBTITLESes")) {
            routes["/$name.m3u8"] = { MockResponse().setBody(media) }
        }
        routes["/m.m3u8"] = { MockResponse().setBody("#EXTM3U\n$renditions$variants") }
        // A 400-pixel cap keeps the 360p variant and drops the 720p one; only Spanish audio and
        // subtitles are wanted.
        val config = OGDownloadConfig.Builder().setMaxVideoHeight(400)
            .setAudioLanguages(listOf("es")).setSubtitleLanguages(listOf("es")).build()
        manager().add(OGMediaItem.Builder(url("m.m3u8")).build(), config)
        // The request is read from the start intent before pump delivers it, so this test checks
        // the selection without downloading anything.
        idleUntil { shadowOf(context).peekNextStartedService() != null }
        val request = shadowOf(context).nextStartedService
            .getParcelableExtra<DownloadRequest>(DownloadService.KEY_DOWNLOAD_REQUEST)!!
        // 360p variant (group 0) in, 720p out; Spanish audio (group 1) and subtitles (group 2) in.
        assertTrue(request.streamKeys.containsAll(listOf(StreamKey(0, 0), StreamKey(1, 1), StreamKey(2, 1))))
        assertTrue(StreamKey(0, 1) !in request.streamKeys && StreamKey(2, 0) !in request.streamKeys)
    }

    @Test
    fun pausesAndResumesOneOrAll() {
        for (name in listOf("a.wav", "b.wav", "c.wav")) serveWav(name)
        val manager = manager()
        manager.add(OGMediaItem.Builder(url("a.wav")).build())
        await("a.wav DOWNLOADING null")
        // At 8000 bytes/s the download is still partial when pause arrives, which the
        // bytesDownloaded check below confirms.
        manager.pause(url("a.wav"))
        await("a.wav PAUSED null")
        assertTrue(manager.getDownload(url("a.wav"))!!.bytesDownloaded < wav.size)
        manager.resume(url("a.wav"))
        await("a.wav COMPLETED null")
        // Resume passes through QUEUED again before DOWNLOADING, so the second half of the list
        // repeats the start.
        assertEquals(listOf("QUEUED", "DOWNLOADING", "PAUSED", "QUEUED", "DOWNLOADING", "COMPLETED"),
            events.map { it.split(" ")[1] })

        manager.add(OGMediaItem.Builder(url("b.wav")).build())
        manager.add(OGMediaItem.Builder(url("c.wav")).build())
        await("b.wav DOWNLOADING null"); await("c.wav DOWNLOADING null")
        val before = events.size
        manager.pauseAll()
        // Waits until both b and c have reported a change, then idles 500 ms more to show pauseAll
        // gave exactly one event per download.
        idleUntil { pump(); events.drop(before).map { it.substringBefore(' ') }.toSet() == setOf("b.wav", "c.wav") }
        idleFor(500)
        assertEquals(2, events.size - before)
        assertTrue(manager.getDownloads().none { it.state == OGDownloadState.DOWNLOADING })
        manager.resumeAll()
        await("b.wav COMPLETED null"); await("c.wav COMPLETED null")
    }

    @Test
    fun failedPreparationIsListedRetriedAndRemoved() {
        val manager = manager()
        val url = url("a.wav")
        manager.add(OGMediaItem.Builder(url).setTitle("A").build())
        // No route exists yet for a.wav, so preparation fails with code 7100, and that failure is
        // the only event, with no QUEUED before it.
        idleUntil { pump(); events.isNotEmpty() }
        idleFor(300)
        assertEquals(listOf("a.wav 7100 FAILED"), events)
        // The failed item stays listed in FAILED state with its title, rather than disappearing.
        assertEquals(listOf(OGDownloadState.FAILED, "A"), manager.getDownloads().single().let { listOf(it.state, it.title) })

        serveWav("a.wav", 100000)
        // Once the file is served, resume retries the preparation and the download completes under
        // its original title.
        manager.resume(url)
        await("a.wav COMPLETED A")
        manager.removeDownload(url)
        idleUntil { pump(); events.any { "REMOVING" in it } }
        idleFor(300)
        // Removal is reported exactly once, and the metadata file ends as an empty JSON object.
        assertEquals(1, events.count { "REMOVING" in it })
        assertTrue(manager.getDownloads().isEmpty() && manager.getDownload(url) == null)
        assertEquals("{}", File(context.filesDir, "miteno-downloads/meta.json").readText())
    }

    @Test
    fun damagedMetadataLosesNoRecords() {
        val meta = File(context.filesDir, "miteno-downloads/meta.json").apply { parentFile!!.mkdirs() }
        // The "x" entry is not an object and is dropped; the a.wav entry keeps its title, and
        // licenseFailed makes it list as FAILED.
        meta.writeText("""{"x":1,"${url("a.wav")}":{"title":"A","licenseFailed":true}}""")
        assertEquals(listOf(OGDownloadState.FAILED, "A"), manager().getDownloads().single().let { listOf(it.state, it.title) })

        // Truncated JSON that cannot be parsed must not simply be overwritten; putEntry first
        // copies it byte for byte to meta.json.bak.
        val cut = """{"${url("a.wav")}":{"title":"A"},"${url("b.wav")}":{"tit"""
        meta.writeText(cut)
        MetaStore(meta).putEntry(DownloadRecord(url("c.wav"), "C", null, null, null, null, null, false))
        assertEquals(cut, File(meta.path + ".bak").readText())
    }

    @Test
    fun drmItemNeedsOfflineLicenceFirst() {
        // The PSSH holds the Widevine system id and one byte of data, and the playlist's key tag
        // inlines it as a base64 data URI.
        val pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, byteArrayOf(1)), Base64.NO_WRAP)
        routes["/d.m3u8"] = {
            MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                "#EXT-X-KEY:METHOD=SAMPLE-AES,KEYFORMAT=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"," +
                "URI=\"data:text/plain;base64,$pssh\"\n#EXTINF:1,\ns.aac\n#EXT-X-ENDLIST\n")
        }
        // A packed-audio segment of ADTS frames, so the stream's format carries the key's DRM init data.
        val adts = Buffer()
        repeat(20) { adts.write(byteArrayOf(-1, -15, 0x50, 0x40, 12, -97, -4)).write(ByteArray(93)) }
        // clone gives each request its own copy, since serving a Buffer consumes its bytes.
        routes["/s.aac"] = { MockResponse().setBody(adts.clone()) }
        val manager = manager()
        val url = url("d.m3u8")
        // The licence URL has no route and answers 404, so fetching the offline licence fails.
        manager.add(OGMediaItem.Builder(url).setDrm(DrmConfig.Builder(url("licence")).build()).build())
        idleUntil { pump(); events.isNotEmpty() }
        // The licence failure surfaces as code 7102 with a DRM session exception as cause, and
        // nothing is sent to the service.
        assertEquals(listOf("d.m3u8 7102 FAILED"), events)
        assertTrue(failure!!.cause is DrmSession.DrmSessionException)
        assertNull(shadowOf(context).peekNextStartedService())
        assertEquals(OGDownloadState.FAILED, manager.getDownload(url)!!.state)

        // renewLicense rejects an unknown URL with IllegalStateException, and a known URL whose
        // item has no DRM config with IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { manager.renewLicense(OGMediaItem.Builder(url("x.m3u8")).build()) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { manager.renewLicense(OGMediaItem.Builder(url).build()) }
        }
    }

    @Test
    fun serviceShowsForegroundNotification() {
        serveWav("a.wav")
        val manager = manager(OGDownloadsConfig.Builder().setNotificationChannelName("Offline")
            .setNotificationSmallIcon(android.R.drawable.ic_media_play).build())
        manager.add(OGMediaItem.Builder(url("a.wav")).setTitle("Tone").build())
        // Waits until the service is running and has shown a foreground notification.
        idleUntil { pump(); service?.let { shadowOf(it.get()).lastForegroundNotification } != null }
        val shown = shadowOf(service!!.get()).lastForegroundNotification
        // The notification's title, icon and channel name come from the item and the
        // OGDownloadsConfig given above.
        assertEquals("Tone", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(android.R.drawable.ic_media_play, shown.smallIcon.resId)
        assertEquals("Offline", context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(shown.channelId).name)

        fun downloading(percent: Float) = Download(DownloadRequest.Builder("$percent", Uri.EMPTY).build(),
            Download.STATE_DOWNLOADING, 0, 0, 0, 0, 0, DownloadProgress().apply { percentDownloaded = percent })
        // getForegroundNotification is protected in DownloadService, so reflection calls it
        // directly with three made-up downloads.
        val many = OGDownloadService::class.java
            .getDeclaredMethod("getForegroundNotification", List::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service!!.get(), listOf(downloading(20f), downloading(60f), downloading(C.PERCENTAGE_UNSET.toFloat())), 0) as Notification
        // With several downloads the title counts them, and progress is the mean of the known
        // percentages: (20 + 60) / 2 = 40, with the unset one left out.
        assertEquals("Downloading 3 items", many.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(40, many.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun playsCompletedDownloadOffline() {
        serveWav("a.wav", 100000)
        val manager = manager()
        manager.add(OGMediaItem.Builder(url("a.wav")).setTitle("Tone").build())
        await("a.wav COMPLETED Tone")
        // The server is shut down before playback, so the player can read only the downloaded
        // copy.
        server.shutdown()
        val player = MiteNo.Builder(context).build()
        var completed = false
        var error: MiteNoError? = null
        player.addListener(object : PlaybackListener {
            override fun onPlaybackCompleted() { completed = true }
            override fun onError(e: MiteNoError) { error = e }
        })
        player.load(manager.getDownload(url("a.wav"))!!.toMediaItem())
        idleUntil { completed || error != null }
        assertNull(error)
        // A 1500 ms duration shows the whole tone was stored, and playback reaches completion with
        // no error.
        assertEquals(1500L, player.durationMs)
        player.release()
    }
}
