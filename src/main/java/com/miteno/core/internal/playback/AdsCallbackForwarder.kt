/*
 * Relays every ad-provider callback unchanged to each listener in the player's adListeners. It
 * also keeps player.currentAd in step: the ad is set when it starts and cleared when its break
 * completes.
 */
package com.miteno.core.internal.playback

import com.miteno.api.ads.AdBreakType
import com.miteno.api.ads.AdInfo
import com.miteno.api.ads.AdsProviderCallbacks
import com.miteno.api.ads.OGAdError

/** Routes provider callbacks onto the player, mirroring ad lifecycle into player state. */
internal class AdsCallbackForwarder(private val player: MiteNoImpl) : AdsProviderCallbacks {
    override fun onAdBreakStarted(
        breakType: AdBreakType,
        adCount: Int,
    ) {
        player.adListeners.forEach { it.onAdBreakStarted(breakType, adCount) }
    }

    override fun onAdStarted(ad: AdInfo) {
        // Set before notifying, so listeners reacting to onAdStarted already see this ad as
        // current.
        player.currentAd = ad
        player.adListeners.forEach { it.onAdStarted(ad) }
    }

    override fun onAdSkipped(ad: AdInfo) {
        player.adListeners.forEach { it.onAdSkipped(ad) }
    }

    override fun onAdCompleted(ad: AdInfo) {
        player.adListeners.forEach { it.onAdCompleted(ad) }
    }

    override fun onAdBreakCompleted(breakType: AdBreakType) {
        // Cleared at break end rather than in onAdCompleted, so currentAd still holds the last ad
        // until its break finishes.
        player.currentAd = null
        player.adListeners.forEach { it.onAdBreakCompleted(breakType) }
    }

    override fun onAdPaused(ad: AdInfo) {
        player.adListeners.forEach { it.onAdPaused(ad) }
    }

    override fun onAdResumed(ad: AdInfo) {
        player.adListeners.forEach { it.onAdResumed(ad) }
    }

    override fun onAdError(error: OGAdError) {
        player.adListeners.forEach { it.onAdError(error) }
    }
}
