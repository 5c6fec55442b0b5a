package com.miteno.api.ads

import android.view.ViewGroup

import com.miteno.api.InternalMiteNoApi

/**
 * A provider that plays ads in slots over content it doesn't own.
 */
interface SlotAdsProvider : AdsProvider {
  /**
   * Start an ad session against this provider.
   */
  @InternalMiteNoApi
  fun startSession(
    host: SlotAdsHost,
    callbacks: SlotAdsProviderCallbacks,
    config: AdBreakConfig
  )

  /**
   * Ends the session begun by startSession.
   */
  @InternalMiteNoApi
  fun stopSession()

  /**
   * The view group this provider's ad-overlay view is attached to. Nullable because there may
   * be none.
   */
  @InternalMiteNoApi
  fun setAdOverlay(viewGroup: ViewGroup?)

  /**
   * MiteNo -> provider content-timeline events.
   */
  @InternalMiteNoApi
  fun onContentProgress(positionMs: Long, durationMs: Long)

  /**
   * Both positions are content-timeline milliseconds, given as from and to.
   */
  @InternalMiteNoApi
  fun onContentSeek(fromPositionMs: Long, toPositionMs: Long)

  @InternalMiteNoApi
  fun onContentPlaybackChanged(isPlaying: Boolean)

  /**
   * Tells the provider that content has finished.
   */
  @InternalMiteNoApi
  fun onContentEnded()

  /**
   * Acts on the provider's ad, while SlotAdsHost.pauseContent and resumeContent act on content.
   */
  @InternalMiteNoApi
  fun pauseAd()

  @InternalMiteNoApi
  fun resumeAd()
}
