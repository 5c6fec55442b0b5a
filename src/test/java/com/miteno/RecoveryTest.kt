/*
 * Checks how the player recovers from playback errors by injecting them straight into its internal
 * player listener instead of making the engine fail. start builds a paused player, records onError
 * codes (E:), DRM renewals (R:) and PlaybackRecovered analytics reasons (P:) into one shared log,
 * and waits for READY. The tests then compare that log with an expected sequence. Where a time
 * window matters, they move the system clock with ShadowSystemClock.
 */
package com.miteno

import android.media.MediaCodec
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import com.miteno.api.AnalyticsEvent
import com.miteno.api.DrmConfig
import com.miteno.api.DrmRenewalReason
import com.miteno.api.MiteNo
import com.miteno.api.MiteNoError
import com.miteno.api.OGAnalyticsListener
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import com.miteno.core.internal.playback.MiteNoImpl
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val log = mutableListOf<String>()
    /**
     * Counts READY states so that a test can wait for a re-prepare to finish.
     */
    private var readies = 0

    private fun start(drm: DrmConfig?): MiteNoImpl {
        val wav = writeWav(File(context.cacheDir, "r.wav"), 2.0)
        val player = MiteNo.Builder(context).build() as MiteNoImpl
        player.addListener(object : PlaybackListener {
            override fun onError(error: MiteNoError) { log += "E:${error.codeName}" }
            override fun onDrmSessionRenewed(reason: DrmRenewalReason) { log += "R:$reason" }
            override fun onStateChanged(state: PlaybackState) { if (state == PlaybackState.READY) readies++ }
        })
        player.addAnalyticsListener(OGAnalyticsListener { if (it is AnalyticsEvent.PlaybackRecovered) log += "P:${it.reason}" })
        player.load(OGMediaItem.Builder(wav.toURI().toString()).setDrm(drm).build(), playWhenReady = false)
        idleUntil { readies > 0 }
        return player
    }

    /**
     * Calls the player's onPlayerError as the engine would, with the given error code and cause.
     */
    private fun fail(player: MiteNoImpl, code: Int, cause: Throwable? = null) =
        player.playerListener.onPlayerError(PlaybackException(null, cause, code))

    /**
     * Builds MediaCodec.CodecException through its non-public (Int, Int, String) constructor, made
     * accessible by reflection.
     */
    private fun codec(code: Int, action: Int, msg: String) = MediaCodec.CodecException::class.java
        .getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
        .apply { isAccessible = true }.newInstance(code, action, msg)

    @Test
    fun liveWindowAndDyingCodecRecoverSilently() {
        val player = start(null)
        player.seekTo(1200)
        idleUntil { player.currentPositionMs == 1200L }
        // Falling behind the live window is recovered without an error by restarting at the
        // default position, here 0.
        fail(player, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        assertEquals(0L, player.currentPositionMs)
        // Traced against the expected log: the first wrapped codec failure is reported as an
        // error, the next two restart the codec, and the DEAD_OBJECT one is reported as an error
        // again; after 61 s of clock another restart is allowed.
        fail(player, 4003, RuntimeException(codec(-5, 0, "bad")))
        fail(player, 4003, RuntimeException(codec(-32, 0, "x")))
        fail(player, 4003, IllegalStateException(codec(-5, 1, "x")))
        fail(player, 4003, codec(-5, 0, "DEAD_OBJECT"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        fail(player, 4003, codec(-5, 2, "x"))
        assertEquals(
            listOf("P:LIVE_WINDOW_RESET", "E:DECODING_FAILED", "P:CODEC_RESTART", "P:CODEC_RESTART",
                "E:DECODING_FAILED", "P:CODEC_RESTART"),
            log,
        )
        player.release()
    }

    @Test
    fun drmErrorsRenewTwiceAMinuteWithAftershocksReprepared() {
        val player = start(DrmConfig.Builder("http://127.0.0.1:9/l").build())
        // Per the expected log, the first error is reported and renews reactively, and the next
        // two count as renewal aftershocks. Only one more report and renewal follows in the rest
        // of this burst, and after 61 s a new error renews again.
        fail(player, 5001)
        fail(player, 6004)
        fail(player, 6006)
        fail(player, 5001)
        fail(player, 5001)
        fail(player, 4003, IllegalStateException("codec in released state"))
        fail(player, 6004)
        // Waits for a further READY, showing that the player was prepared again.
        val r = readies
        idleUntil { readies > r }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        fail(player, 6006)
        assertEquals(
            listOf("E:AUDIO_OUTPUT_FAILED", "R:REACTIVE", "P:DRM_RENEWAL_AFTERSHOCK", "P:DRM_RENEWAL_AFTERSHOCK",
                "E:AUDIO_OUTPUT_FAILED", "R:REACTIVE", "E:DRM_LICENSE_FAILED", "R:REACTIVE"),
            log,
        )
        player.release()
    }

    @Test
    fun pausedDrmItemRenewsOnPlayAfterThreshold() {
        // Sets the renewal threshold to 1 000 ms of pause.
        val player = start(DrmConfig.Builder("http://127.0.0.1:9/l").setPauseRenewalThreshold(1000).build())
        player.play()
        idleUntil { player.isPlaying }
        fun pauseFor(ms: Long) {
            player.pause()
            idleUntil { !player.isPlaying }
            val until = SystemClock.elapsedRealtime() + ms
            idleUntil { SystemClock.elapsedRealtime() >= until }
            player.play()
        }
        // A 500 ms pause is under the threshold, so nothing is renewed.
        pauseFor(500)
        idleUntil { player.isPlaying }
        assertEquals(emptyList<String>(), log)
        // A pause of the full 1 000 ms triggers a proactive renewal already within play(), before
        // any further looper time.
        pauseFor(1000)
        val at = player.currentPositionMs
        assertEquals(listOf("R:PROACTIVE"), log)
        idleUntil { player.isPlaying }
        // Playback resumes without going back from where it was.
        assertTrue(player.currentPositionMs >= at)
        player.release()
    }
}
