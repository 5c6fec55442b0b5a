/*
 * Checks a timeline-style ads provider against the player. The fake Loader records the player it
 * is given and answers every start with an ad state that has no ad groups, so the content plays
 * straight through. The fake Provider logs its calls in order and keeps the callbacks the player
 * gives it. That lets a test drive ad start and break completion by hand. play builds a player
 * around a provider, records ad events as strings and returns only after the content has
 * completed.
 */
package com.miteno

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.miteno.api.MiteNo
import com.miteno.api.OGMediaItem
import com.miteno.api.PlaybackListener
import com.miteno.api.ads.AdBreakConfig
import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdBreakType.MIDROLL
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.AdListener
import com.miteno.api.ads.AdTagConfig
import com.miteno.api.ads.AdsProvider
import com.miteno.api.ads.AdsProviderCallbacks
import com.miteno.api.ads.OGAdError
import com.miteno.api.ads.TimelineAdsProvider
import com.miteno.core.internal.playback.MiteNoImpl
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimelineAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val url = writeWav(File(context.cacheDir, "tl.wav")).toURI().toString()

    class Loader : AdsLoader {
        var given: Player? = null
        override fun setPlayer(player: Player?) { given = player }
        override fun release() {}
        override fun setSupportedContentTypes(vararg contentTypes: Int) {}
        // Replying at once with an ad state for this adsId that has no ad groups leaves nothing to
        // insert, so playback goes straight to content.
        override fun start(s: AdsMediaSource, d: DataSpec, adsId: Any, v: AdViewProvider, l: AdsLoader.EventListener) =
            l.onAdPlaybackState(AdPlaybackState(adsId))
        override fun stop(s: AdsMediaSource, l: AdsLoader.EventListener) {}
        override fun handlePrepareComplete(s: AdsMediaSource, g: Int, a: Int) {}
        override fun handlePrepareError(s: AdsMediaSource, g: Int, a: Int, e: IOException) {}
    }

    class Provider : TimelineAdsProvider {
        val loader = Loader()
        val log = mutableListOf<String>()
        lateinit var cb: AdsProviderCallbacks
        /**
         * The same loader instance is returned on every call, so a test can count "create" entries
         * to see how often the player asked for one.
         */
        override fun createAdsLoader(callbacks: AdsProviderCallbacks): Any { cb = callbacks; log += "create"; return loader }
        override fun setPlayer(player: Any?) {
            // Logs the engine's playback state at hand-over time. A null player logs "player
            // null".
            log += "player ${(player as ExoPlayer?)?.playbackState}"
            loader.setPlayer(player as Player?)
        }
        override fun release() {}
    }

    /**
     * Both listeners append to the caller's list, so one list can gather events across several
     * players.
     */
    private fun play(provider: AdsProvider, config: AdBreakConfig, events: MutableList<String>): MiteNo {
        val player = MiteNo.Builder(context).setAdsProvider(provider).build()
        var done = false
        player.addListener(object : PlaybackListener { override fun onPlaybackCompleted() { done = true } })
        player.addAdListener(object : AdListener {
            override fun onAdStarted(ad: AdInfo) { events += "ad ${ad.adId}" }
            override fun onAdBreakCompleted(breakType: AdBreakType) { events += "break done" }
            // Errors are logged as code then phase, giving entries such as "900 LOAD".
            override fun onAdError(error: OGAdError) { events += "${error.code} ${error.phase}" }
        })
        player.load(OGMediaItem.Builder(url).setAdBreaks(config).build())
        // Waits for onPlaybackCompleted, so this also proves that content finished even when ads
        // failed.
        idleUntil { done }
        return player
    }

    @Test
    fun timelineLoaderGetsPlayerAndAdTag() {
        val p = Provider()
        val events = mutableListOf<String>()
        val player = play(p, AdTagConfig("https://ads.test/vast"), events)
        // A second load on the same player, with a different tag, checks that the loader is reused
        // and that the new tag takes effect.
        player.load(OGMediaItem.Builder(url).setAdBreaks(AdTagConfig("https://ads.test/v2")).build())
        val engine = player.engine as ExoPlayer
        // The player is handed over while the engine is still idle, right after creation and
        // before anything is prepared.
        assertEquals(listOf("create", "player ${Player.STATE_IDLE}"), p.log.take(2))
        assertEquals(1, p.log.count { it == "create" })
        assertSame(engine, p.loader.given)
        // The tag from the latest load, not the first, must reach the engine's media item.
        assertEquals("https://ads.test/v2", engine.currentMediaItem!!.localConfiguration!!.adsConfiguration!!.adTagUri.toString())
        val ad = AdInfo("m1", 1, 1, MIDROLL, false, 0, 1000)
        // Calls the stored callbacks directly to stand in for an ads SDK reporting an ad.
        p.cb.onAdStarted(ad)
        assertSame(ad, (player as MiteNoImpl).currentAd)
        p.cb.onAdBreakCompleted(MIDROLL)
        assertNull(player.currentAd)
        // Exactly two events are expected, so neither load may have reported an ad error.
        assertEquals(listOf("ad m1", "break done"), events)
        player.release()
    }

    @Test
    fun mismatchedConfigReportsErrorAndPlaysContent() {
        val events = mutableListOf<String>()
        // A timeline provider given a config that is not an AdTagConfig, and then a slot provider
        // given an AdTagConfig, should each log one load error while content still completes.
        play(Provider(), object : AdBreakConfig {}, events).release()
        val slots = SlotAdsTest.Provider()
        play(slots, AdTagConfig("https://ads.test/vast"), events).release()
        assertEquals(listOf("900 LOAD", "900 LOAD"), events)
        // The slot provider must not be called at all for a config it cannot serve.
        assertEquals(emptyList<String>(), slots.calls)
    }
}
