/*
 * Plays a generated 25-second WAV through a real player and checks its analytics stream. Every
 * event carries the session id and asset URL. Events follow a fixed order through buffering,
 * periodic quality snapshots, pause, seek, volume and completion. A reload starts a new session,
 * view events reach only listeners still registered, and release stops all emission.
 */
package com.miteno

import android.os.SystemClock
import com.miteno.api.AnalyticsEvent
import com.miteno.api.AnalyticsEvent.BufferEnd
import com.miteno.api.AnalyticsEvent.BufferStart
import com.miteno.api.AnalyticsEvent.Complete
import com.miteno.api.AnalyticsEvent.Pause
import com.miteno.api.AnalyticsEvent.Play
import com.miteno.api.BufferReason
import com.miteno.api.MiteNo
import com.miteno.api.OGAnalyticsListener
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private data class Got(val e: AnalyticsEvent, val session: String?, val url: String?)

    @Test
    fun playbackEventsCarrySessionAndAsset() {
        val url = writeWav(File(context.cacheDir, "a.wav"), 25.0).toURI().toString()
        val a = OGMediaItem.Builder(url).build()
        val p = MiteNo.Builder(context).build()
        val got = mutableListOf<Got>()
        val at = mutableListOf<Long>()
        // Records the uptime at which each event arrived so gaps can be measured; Robolectric
        // moves this clock only as the looper is idled.
        p.addAnalyticsListener { got += Got(it, it.sessionId, it.assetUrl); at += SystemClock.uptimeMillis() }
        p.load(a)
        idleUntil { p.currentPositionMs >= 20_100 }
        p.pause()
        // Thirty idle seconds while paused would give a snapshot timer room to fire, but the exact
        // list from index 5, starting with Pause, shows none did.
        idleFor(30_000)
        val pausedAt = p.currentPositionMs
        p.seekTo(24_000)
        idleUntil { p.state == PlaybackState.READY }
        p.play()
        p.volume = 0.5f
        p.isMuted = true
        idleUntil { got.any { it.e == Complete } }
        val first = p.sessionId
        assertTrue(got.all { it.session == first && it.url == url })
        val ev = got.map { it.e }
        assertEquals(listOf(BufferStart(BufferReason.INITIAL), BufferEnd, Play), ev.take(3))
        assertTrue(ev[3] is AnalyticsEvent.QualitySnapshot && ev[4] is AnalyticsEvent.QualitySnapshot)
        // Snapshots come 10 000 ms after Play and 10 000 ms apart; with about 20.1 s played before
        // the pause, exactly two fit.
        assertEquals(listOf(10_000L, 10_000L), listOf(at[3] - at[2], at[4] - at[3]))
        // Setting volume and then mute gives two VolumeChanged events, each with the full current
        // pair, so the second still carries 0.5.
        assertEquals(
            listOf(
                Pause, AnalyticsEvent.Seek(pausedAt, 24_000), BufferStart(BufferReason.SEEK), BufferEnd, Play,
                AnalyticsEvent.VolumeChanged(0.5f, false), AnalyticsEvent.VolumeChanged(0.5f, true), Complete,
            ),
            ev.subList(5, ev.indexOf(Complete) + 1),
        )

        got.clear()
        p.load(a)
        idleUntil { p.isPlaying }
        // A second load of the same item gets a fresh session id, and its very first event already
        // carries it.
        assertNotEquals(first, p.sessionId)
        assertEquals(Got(BufferStart(BufferReason.INITIAL), p.sessionId, url), got[0])
        var other = 0
        val l = OGAnalyticsListener { other++ }
        p.addAnalyticsListener(l)
        p.emitViewAnalytics(AnalyticsEvent.FullscreenChanged(true))
        assertEquals(Got(AnalyticsEvent.FullscreenChanged(true), p.sessionId, url), got.last())
        p.removeAnalyticsListener(l)
        p.emitViewAnalytics(AnalyticsEvent.FullscreenChanged(false))
        assertEquals(1, other)
        val n = got.size
        // Thirty idle seconds after release add no events, so nothing keeps emitting once the
        // player is gone.
        p.release()
        idleFor(30_000)
        assertEquals(n, got.size)
    }
}
