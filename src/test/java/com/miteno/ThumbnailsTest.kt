/*
 * Checks thumbnail lookup from a WebVTT track served by a local MockWebServer: each cue points to
 * a whole image or to an xywh region of a sprite. getThumbnail, a suspending call run here in
 * runBlocking, returns the bitmap for a position. The png helper paints two half colours, so a
 * returned crop can be located by its pixels.
 */
package com.miteno

import android.graphics.Bitmap
import android.graphics.Color
import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThumbnailsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The left half (x < w/2) is one colour and the right half the other, PNG-encoded into an okio
     * Buffer.
     */
    private fun png(w: Int, h: Int, left: Int, right: Int): Buffer {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) b.setPixel(x, y, if (x < w / 2) left else right)
        return Buffer().write(ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
    }

    @Test
    fun thumbnailsFollowTheCues() {
        // The cues include an empty one, one with a malformed timestamp, and one with cue settings
        // after its end time.
        val vtt = """WEBVTT

00:00.000 --> 00:01.001
sprite.png#xywh=20,0,20,20

00:00.500 --> 00:01.000

00:01.001 --> 00:02.000
sprite.png#xywh=10,5,90,90

00:02.000 --> 0x:03.000
img/whole.png

00:04.000 --> 00:05.000 align:start
img/whole.png
"""
        val files = mapOf(
            "/t/thumbs.vtt" to Buffer().writeUtf8(vtt),
            "/t/sprite.png" to png(40, 20, Color.RED, Color.BLUE),
            "/t/img/whole.png" to png(8, 6, Color.GREEN, Color.GREEN),
        )
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    files[request.path]?.let { MockResponse().setBody(it.clone()) } ?: MockResponse().setResponseCode(404)
            }
            start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        }
        val wav = writeWav(File(context.cacheDir, "thumb.wav"), 1.0).toURI().toString()
        val player = MiteNo.Builder(context).build()
        player.load(OGMediaItem.Builder(wav).setThumbnailTrack(server.url("/t/thumbs.vtt").toString()).build())
        assertTrue(player.hasThumbnails)
        runBlocking {
            // 1000 ms is still inside the first cue, which ends at 1.001 s.
            assertEquals(20, player.getThumbnail(1000)!!.width)
            // 500 ms also matches the empty cue starting there, yet the sprite cue is used; its
            // region, x = 20..39 of a 40-pixel-wide sprite, is the blue half.
            val sprite = player.getThumbnail(500)!!
            assertEquals(listOf(20, 20, Color.BLUE), listOf(sprite.width, sprite.height, sprite.getPixel(0, 0)))
            // Region past the edge is kept inside: 30x15 from (10,5), red then blue.
            val edge = player.getThumbnail(1500)!!
            assertEquals(listOf(30, 15), listOf(edge.width, edge.height))
            assertEquals(listOf(Color.RED, Color.BLUE), listOf(edge.getPixel(0, 0), edge.getPixel(29, 14)))
            // The malformed cues are skipped: 2500 and 3500 fall back to the 1000..2000 cue.
            assertEquals(30, player.getThumbnail(2500)!!.width)
            assertEquals(30, player.getThumbnail(3500)!!.width)
            // Cue settings after the end time do not stop the last cue from parsing.
            val whole = player.getThumbnail(4500)!!
            assertEquals(listOf(8, 6, Color.GREEN), listOf(whole.width, whole.height, whole.getPixel(7, 5)))
        }
        player.load(OGMediaItem.Builder(wav).setThumbnailTrack(server.url("/t/missing.vtt").toString()).build())
        // hasThumbnails follows the item having a track, even when that track cannot be fetched;
        // lookups then return null.
        assertTrue(player.hasThumbnails)
        assertNull(runBlocking { player.getThumbnail(500) })
        player.release()
        server.shutdown()
    }
}
