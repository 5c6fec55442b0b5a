/*
 * Exercises the core playback API on short generated WAV files: the event order when one item
 * plays to its end, transport controls and output settings, playlists, license key checks and
 * release. Recorder turns each listener callback into a short string, so a test can compare a
 * whole sequence with one assertEquals, and it timestamps progress ticks with the main looper's
 * clock. Tests build players with MiteNo.Builder and advance the paused main looper with idleUntil
 * or idleFor. Where the public API hides an effect, they inspect the underlying ExoPlayer or
 * MiteNoImpl.
 */
package com.miteno

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import com.miteno.api.VolumeControlMode
import com.miteno.api.ads.AdsProvider
import com.miteno.api.cast.CastConnector
import com.miteno.api.cast.CastSessionListener
import com.miteno.core.internal.playback.MiteNoImpl
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Logs callbacks in arrival order as strings such as "seek 1000" or "item 2"; onSeekStarted keeps
 * only the target position.
 */
class Recorder : PlaybackListener {
    val log = mutableListOf<String>()
    val progressAt = mutableListOf<Long>()
    override fun onStateChanged(state: PlaybackState) { log += "$state" }
    override fun onIsPlayingChanged(isPlaying: Boolean) { log += "playing $isPlaying" }
    override fun onPlay() { log += "play" }
    override fun onPause() { log += "pause" }
    override fun onResume() { log += "resume" }
    override fun onSeekStarted(fromMs: Long, toMs: Long) { log += "seek $toMs" }
    override fun onSeekCompleted(positionMs: Long) { log += "seeked $positionMs" }
    override fun onPlaybackCompleted() { log += "completed" }
    override fun onPlaylistItemChanged(index: Int, item: OGMediaItem) { log += "item $index" }
    override fun onPlaylistItemSkipped(fromIndex: Int, toIndex: Int) { log += "skip $fromIndex $toIndex" }
    override fun onProgress(positionMs: Long, bufferedMs: Long, durationMs: Long) {
        // uptimeMillis advances with the paused looper's fake clock, so tick spacing can be
        // compared exactly.
        progressAt += SystemClock.uptimeMillis()
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerPlaybackTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun item(name: String, s: Double = 1.5) =
        OGMediaItem.Builder(writeWav(File(context.cacheDir, name), s).toURI().toString()).build()

    @Test
    fun playsItemToItsEnd() {
        val b = MiteNo.Builder(context).setProgressUpdateInterval(150)
        // The builder rejects an interval under 100 ms and a target buffer one byte short of 4
        // MiB; the rejected calls leave the earlier 150 ms setting in place.
        assertThrows(IllegalArgumentException::class.java) { b.setProgressUpdateInterval(99) }
        assertThrows(IllegalArgumentException::class.java) { b.setTargetBufferBytes(4 * 1024 * 1024 - 1) }
        val player = b.setTargetBufferBytes(4 * 1024 * 1024).build()
        val r = Recorder()
        player.addListener(r)
        val a = item("tone.wav")
        player.load(a)
        idleUntil { "completed" in r.log }
        // play follows the isPlaying change and completed follows ENDED; isPlaying turns false
        // only after completed.
        assertEquals(
            listOf("BUFFERING", "READY", "playing true", "play", "ENDED", "completed", "playing false"),
            r.log,
        )
        assertTrue(r.progressAt.size > 3)
        // Every gap between consecutive progress ticks is exactly 150 ms.
        assertEquals(listOf(150L), r.progressAt.zipWithNext { x, y -> y - x }.distinct())
        assertEquals(PlaybackState.ENDED, player.state)
        // The default 1.5 s file gives 1500 ms, and at ENDED the position stops at the duration.
        assertEquals(1500L, player.durationMs)
        assertEquals(1500L, player.currentPositionMs)
        assertEquals(a, player.currentItem)
        player.release()
    }

    @Test
    fun transport() {
        // Forward steps are 300 ms and backward steps 200 ms; a zero increment is rejected.
        val b = MiteNo.Builder(context).setSeekIncrements(300, 200)
        assertThrows(IllegalArgumentException::class.java) { b.setSeekIncrements(0, 5) }
        val player = b.build()
        val exo = player.engine as ExoPlayer
        val r = Recorder()
        player.addListener(r)
        player.load(item("t.wav", 2.0))
        idleUntil { player.isPlaying }
        // Cleared so that the log compared below begins with the pause.
        r.log.clear()
        player.pause()
        player.play()
        idleUntil { player.isPlaying }
        player.pause()
        player.seekTo(1000)
        idleUntil { "seeked 1000" in r.log }
        player.seekForward()
        idleUntil { "seeked 1300" in r.log }
        player.seekBackward()
        idleUntil { "seeked 1100" in r.log }
        // Each seek reports its target, passes through BUFFERING and READY, then reports the
        // reached position: 1000 + 300 = 1300, then 1300 − 200 = 1100.
        val seek = { to: Int -> listOf("seek $to", "BUFFERING", "READY", "seeked $to") }
        // A play after a pause is reported as resume, not play; pause is reported before isPlaying
        // turns false, and resume after it turns true.
        assertEquals(
            listOf("pause", "playing false", "playing true", "resume", "pause", "playing false") +
                seek(1000) + seek(1300) + seek(1100),
            r.log,
        )
        assertEquals(1100L, player.currentPositionMs)
        assertThrows(IllegalArgumentException::class.java) { player.playbackSpeed = 0f }
        player.playbackSpeed = 1.5f
        assertEquals(1.5f, exo.playbackParameters.speed)
        // The engine volume is clamped to 0..1: 2 becomes 1 and −1 becomes 0.
        player.volume = 2f
        assertEquals(1f, exo.volume)
        player.volume = -1f
        assertEquals(0f, exo.volume)
        player.volume = 0.4f
        // Muting zeroes the engine volume but keeps the player's own volume, which unmuting
        // restores.
        player.isMuted = true
        assertEquals(0f, exo.volume)
        assertEquals(0.4f, player.volume)
        player.isMuted = false
        assertEquals(0.4f, exo.volume)
        // Looping one item maps to the engine's repeat-one mode.
        player.isLooping = true
        assertEquals(Player.REPEAT_MODE_ONE, exo.repeatMode)
        player.volumeControlMode = VolumeControlMode.PLAYER
        player.volume = 0.3f
        // In DEVICE mode the engine runs at full volume, whatever volume was set in PLAYER mode.
        player.volumeControlMode = VolumeControlMode.DEVICE
        assertEquals(1f, exo.volume)
        player.release()
    }

    @Test
    fun playlist() {
        val player = MiteNo.Builder(context).build()
        val items = listOf(item("p0.wav", 0.5), item("p1.wav", 0.5), item("p2.wav", 0.5))
        assertThrows(IllegalArgumentException::class.java) { player.loadPlaylist(emptyList()) }
        // An empty list and a start index equal to the list size are both rejected.
        assertThrows(IllegalArgumentException::class.java) { player.loadPlaylist(items, 3) }
        val r = Recorder()
        player.addListener(r)
        player.loadPlaylist(items)
        // Skipping right after loading: item 0 is announced, then the skip from 0 to 1, and item 1
        // plays to its end.
        player.skipToNext()
        idleUntil { "item 2" in r.log }
        // After item 1 ends and completes, playback moves on to item 2 by itself.
        assertEquals(
            listOf("BUFFERING", "item 0", "skip 0 1", "item 1", "READY", "playing true", "play", "ENDED", "completed", "item 2"),
            r.log.take(10),
        )
        assertEquals(items[2], player.currentItem)
        // There is no next item after the last entry.
        assertNull(player.nextPlaylistItem)
        // Loading a single item drops the playlist: the list becomes empty and the index −1.
        player.load(items[0])
        assertEquals(emptyList<OGMediaItem>(), player.playlist)
        assertEquals(-1, player.currentPlaylistIndex)
        player.release()
    }

    @Test
    fun unlicensedKeysAreLogged() {
        val keys = listOf(null, "garbage", "OGP1.eyJhcHBzIjpbIioiXX0.AAAA")
        // Each key, including none, gives an unlicensed player, which is released straight away.
        for (key in keys) MiteNo.Builder(context).setLicenseKey(key).build().run { assertFalse(isLicensed); release() }
        // The reasons are not tied to a particular key; each of the three just has to appear in
        // some message logged under the tag MiteNo.
        val logged = ShadowLog.getLogsForTag("MiteNo").map { it.msg }
        for (reason in listOf("no license key set", "malformed license key", "invalid signature")) {
            assertTrue(logged.any { reason in it })
        }
    }

    @Test
    fun releaseStopsEverything() {
        var released = 0
        // Both providers count their release calls in the same counter, which must end at 2.
        val ads = object : AdsProvider { override fun release() { released++ } }
        val cast = object : CastConnector {
            // No cast player is created, yet the connector must still be released.
            override fun createCastPlayer(listener: CastSessionListener): Any? = null
            override fun release() { released++ }
        }
        val player = MiteNo.Builder(context).setAdsProvider(ads).setCastConnector(cast).build() as MiteNoImpl
        val r = Recorder()
        player.addListener(r)
        player.load(item("r.wav"))
        idleUntil { player.isPlaying }
        player.release()
        // Event and tick counts at release; three seconds of fake time later they must be
        // unchanged.
        val heard = r.log.size to r.progressAt.size
        idleFor(3000)
        assertEquals(heard, r.log.size to r.progressAt.size)
        assertEquals(2, released)
        // The engine is released, and both tickers and the analytics quality reporter are gone
        // from their handlers, so nothing is left to run.
        assertTrue(player.exoPlayer.isReleased)
        assertFalse(player.mainHandler.hasCallbacks(player.progressTicker))
        assertFalse(player.mainHandler.hasCallbacks(player.liveEdgeTicker))
        assertFalse(player.playbackAnalytics.handler.hasCallbacks(player.playbackAnalytics.qualitySnapshotReporter))
    }
}
