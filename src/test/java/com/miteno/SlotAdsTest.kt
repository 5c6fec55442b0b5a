/*
 * Drives slot-based ad breaks through a scripted SlotAdsProvider: the test plays the provider's
 * part by calling the host and callbacks handed to startSession. It checks how the player gates
 * content, forwards ad events and transport calls, and decides when to report completion. setUp
 * builds a player with that provider and 100 ms progress ticks, registers two identical
 * AdListeners so that every ad event must reach both, and adds a completion listener. Loading an
 * item that carries an ad break config starts a provider session.
 */
package com.miteno

import android.view.ViewGroup
import android.widget.FrameLayout
import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.PlaybackState
import com.miteno.api.ads.AdBreakConfig
import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdBreakType.PREROLL
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.AdListener
import com.miteno.api.ads.SlotAdsHost
import com.miteno.api.ads.SlotAdsProvider
import com.miteno.api.ads.SlotAdsProviderCallbacks
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlotAdsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Records each provider call by name in order; content progress only bumps a counter because
     * it arrives on every tick.
     */
    class Provider : SlotAdsProvider {
        val calls = mutableListOf<String>()
        lateinit var host: SlotAdsHost
        lateinit var cb: SlotAdsProviderCallbacks
        var progress = 0
        override fun startSession(host: SlotAdsHost, callbacks: SlotAdsProviderCallbacks, config: AdBreakConfig) {
            this.host = host; cb = callbacks; calls += "start"
        }
        override fun stopSession() { calls += "stop" }
        override fun setAdOverlay(viewGroup: ViewGroup?) { calls += "overlay" }
        override fun onContentProgress(positionMs: Long, durationMs: Long) { progress++ }
        override fun onContentSeek(fromPositionMs: Long, toPositionMs: Long) { calls += "seek $toPositionMs" }
        override fun onContentPlaybackChanged(isPlaying: Boolean) { calls += "playing $isPlaying" }
        override fun onContentEnded() { calls += "ended" }
        override fun pauseAd() { calls += "pauseAd" }
        override fun resumeAd() { calls += "resumeAd" }
        override fun skipAd() { calls += "skip" }
        override fun clickAd() { calls += "click" }
        override fun release() {}
    }

    private val ad = AdInfo("a1", 1, 1, PREROLL, false, 5000, 10_000)
    /**
     * The break config is empty, but its presence makes loading start a session.
     */
    private val item = OGMediaItem.Builder(writeWav(File(context.cacheDir, "slot.wav")).toURI().toString())
        .setAdBreaks(object : AdBreakConfig {}).build()

    private fun setUp(): Triple<MiteNo, Provider, MutableList<String>> {
        val p = Provider()
        val player = MiteNo.Builder(context).setAdsProvider(p).setProgressUpdateInterval(100).build()
        val events = mutableListOf<String>()
        // Two listeners of the same shape, so every event must appear twice; the test checks this
        // by doubling the expected list.
        repeat(2) {
            player.addAdListener(object : AdListener {
                override fun onAdBreakStarted(breakType: AdBreakType, totalAds: Int) { events += "break $totalAds" }
                override fun onAdStarted(ad: AdInfo) { events += "ad ${ad.adId}" }
                override fun onAdProgress(ad: AdInfo, positionMs: Long, durationMs: Long) { events += "progress $positionMs" }
                override fun onAdSkippableStateChanged(ad: AdInfo, isSkippable: Boolean, skipOffsetMs: Long) { events += "skippable $isSkippable" }
                override fun onAdCompleted(ad: AdInfo) { events += "done" }
                override fun onAdBreakCompleted(breakType: AdBreakType) { events += "break done" }
            })
        }
        player.addListener(object : PlaybackListener {
            override fun onPlaybackCompleted() { events += "completed" }
        })
        return Triple(player, p, events)
    }

    @Test
    fun preRollContentAndPostRollWait() {
        val (player, p, events) = setUp()
        player.load(item)
        // The session starts during load, before the item is ready.
        assertEquals(listOf("start"), p.calls)
        assertTrue(p.host === p.cb)
        idleUntil { player.state == PlaybackState.READY }
        // While a session is active, content does not start on its own; it waits for
        // resumeContent.
        assertFalse(player.isPlaying)
        p.cb.onAdCuePointsChanged(listOf(0L), true)
        // With the flag set, the content duration is added as a cue: 1 500 ms for the default 1.5
        // s file.
        assertEquals(listOf(0L, 1500L), player.adCuePositionsMs)
        p.cb.onAdBreakStarted(PREROLL, 1)
        p.cb.onAdStarted(ad)
        p.cb.onAdProgress(ad, 300, 10_000)
        p.cb.onAdSkippableStateChanged(ad, true, 5000)
        assertTrue(player.isPlayingAd)
        // During an ad, pause and play go to the provider as pauseAd and resumeAd instead of to
        // the content.
        player.pause()
        player.play()
        p.cb.onAdCompleted(ad)
        p.cb.onAdBreakCompleted(PREROLL)
        assertFalse(player.isPlayingAd)
        val once = listOf("break 1", "ad a1", "progress 300", "skippable true", "done", "break done")
        assertEquals(once.flatMap { listOf(it, it) }, events)
        assertEquals(listOf("start", "pauseAd", "resumeAd"), p.calls)
        p.host.resumeContent()
        idleUntil { player.isPlaying }
        player.pause()
        // Content seeks and play-state changes are forwarded to the provider.
        player.seekTo(700)
        player.play()
        idleUntil { "ended" in p.calls }
        assertTrue(p.progress > 0)
        assertTrue(p.calls.containsAll(listOf("playing true", "seek 700", "playing false")))
        // With a post-roll cue pending, completion is held back even after 5 s; onAllAdsCompleted
        // releases it.
        idleFor(5_000)
        assertFalse("completed" in events)
        p.cb.onAllAdsCompleted()
        assertEquals("completed", events.last())
        player.setSlotAdViewGroup(FrameLayout(context))
        player.skipAd()
        player.clickAd()
        assertEquals(listOf("overlay", "skip", "click"), p.calls.takeLast(3))
        player.release()
        // Releasing the player stops the session last.
        assertEquals("stop", p.calls.last())
    }

    @Test
    fun watchdogCompletesAndStoppedSessionDropsCallbacks() {
        val (player, p, events) = setUp()
        player.load(item)
        val old = p.cb
        // Loading an item without a break config stops the session; callbacks from the stopped
        // session are then ignored.
        player.load(OGMediaItem.Builder(item.url).build())
        old.onAdBreakStarted(PREROLL, 1)
        assertFalse(player.isPlayingAd)
        player.load(item)
        assertEquals(listOf("start", "stop", "start"), p.calls)
        // The cue list is empty but the flag is set, so a post-roll is still awaited after content
        // ends.
        p.cb.onAdCuePointsChanged(emptyList(), true)
        p.host.resumeContent()
        idleUntil { "ended" in p.calls }
        // No provider answer arrives, so completion comes from a timeout: not within 14 s of fake
        // time after the end, but by 15.1 s.
        idleFor(14_000)
        assertEquals(emptyList<String>(), events)
        idleFor(1_100)
        assertEquals(listOf("completed"), events)
        player.release()
    }

    @Test
    fun midRollGatesContentAndEndWithoutPostRollCompletesAtOnce() {
        val (player, p, events) = setUp()
        player.load(item)
        p.host.resumeContent()
        idleUntil { player.isPlaying }
        // The provider pauses content and starts a mid-roll break; content must stay stopped
        // during it.
        p.host.pauseContent()
        p.cb.onAdBreakStarted(AdBreakType.MIDROLL, 1)
        assertFalse(player.isPlaying)
        p.cb.onAdBreakCompleted(AdBreakType.MIDROLL)
        p.host.resumeContent()
        // No cue points were ever set, so no post-roll is awaited and completion is reported as
        // soon as content ends.
        idleUntil { "ended" in p.calls }
        assertEquals(listOf("completed"), events.takeLast(1))
        player.release()
    }
}
